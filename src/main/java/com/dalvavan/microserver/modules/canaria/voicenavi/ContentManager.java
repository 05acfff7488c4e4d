/*
 * Keeps a singleton map from URL to ContentDownload plus an LRU cache, weighted by file size, that
 * holds only finished downloads. Eviction deletes a file but keeps its table entry, so Playlist
 * can request a redownload of the same record. initialize must run first, since downloads need its
 * directory.
 */
package com.dalvavan.microserver.modules.canaria.voicenavi;

import android.util.LruCache;

import com.dalvavan.microserver.MicroServer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ContentManager {

    private static final ContentManager instance = new ContentManager();

    private boolean mInitialized = false;
    private final Map<String, ContentDownload> mContentTable =
            new ConcurrentHashMap<String, ContentDownload>();
    private File mCacheDir;
    /**
     * Capacity is in sizeOf units, bytes of each downloaded file; entries without a file weigh
     * zero.
     */
    private final LruCache<String, ContentDownload> mLruCache =
            new LruCache<String, ContentDownload>(104857600) {
                @Override
                protected int sizeOf(String key, ContentDownload value) {
                    File file = value.getFile();
                    if (file != null)
                        return (int) file.length();
                    return 0;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, ContentDownload oldValue, ContentDownload newValue) {
                    // evictAll in clear also reports entries as evicted, so it deletes their files
                    // too, or defers deletion while in use.
                    if (evicted) {
                        MicroServer.Logger.d("vn.PlayContentManager", "LruCache delete file." + oldValue.getUrl());
                        oldValue.deleteFile();
                    }
                }
            };

    static ContentManager getInstance() {
        return instance;
    }

    private ContentManager() {
    }

    void initialize(File cacheDir) {

        // Later calls are ignored, so the directory is set and emptied once.
        if (!mInitialized) {

            if (cacheDir == null)
                throw new AssertionError();
            mCacheDir = cacheDir;
            mCacheDir.mkdirs();

            File[] files = mCacheDir.listFiles();
            if (files != null) {
                for (File file : files)
                    file.delete();
            }

            mInitialized = true;
        }
    }

    ContentDownload getContent(String url) {

        // The get only moves a cached entry to most-recently-used; the table answer is returned
        // even after eviction.
        mLruCache.get(url);

        return mContentTable.get(url);
    }

    void redownload(String url) {

        ContentDownload content = getContent(url);
        // Only a DELETED record no longer in the cache may restart, and the same object is reused.
        if (content == null || content.getState() != ContentDownload.DownloadState.DELETED)
            throw new AssertionError();
        if (mLruCache.get(url) != null)
            throw new AssertionError();

        content.startDownload(mCacheDir);
    }

    void addContent(String url) {
        if (url == null)
            throw new AssertionError();
        ContentDownload content = mContentTable.get(url);
        // Downloaded or in-progress URLs are only refreshed in LRU order; any other state gets a
        // new record that replaces the old one.
        if (content != null && (content.getState() == ContentDownload.DownloadState.DOWNLOADED || content.getState() == ContentDownload.DownloadState.DOWNLOADING)) {
            MicroServer.Logger.d("vn.PlayContentManager", "Content had been added.");
            mLruCache.get(url);
        }
        else {
            content = ContentDownload.create(url, mCacheDir);
            mContentTable.put(url, content);
        }
    }

    void clear() {
        MicroServer.Logger.d("vn.PlayContentManager", "clear");
        // Cancel first so running tasks stop writing before entries and files are removed.
        for (ContentDownload content : mContentTable.values())
            content.cancelDownload();
        mContentTable.clear();
        mLruCache.evictAll();
        if (mCacheDir == null)
            return;
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File file : files)
                file.delete();
        }
    }

    void cacheContent(ContentDownload content) {
        mLruCache.put(content.getUrl(), content);
    }
}
