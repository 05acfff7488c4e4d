/*
 * Holds one ordered list of URLs, registers each with ContentManager on construction, and derives
 * a player status from their download states. The in-use helpers mark every entry so eviction
 * defers deleting files during playback.
 */
package com.dalvavan.microserver.modules.canaria.voicenavi;

import com.dalvavan.microserver.MicroServer;

class Playlist {

    private int mIndex;
    private final String[] mUrls;
    private VoiceNaviException mError;
    private ContentManager mContentManager;

    Playlist(int index, String[] urls) {
        mIndex = index;
        mUrls = urls;
        mContentManager = ContentManager.getInstance();
        for (String url : mUrls)
            mContentManager.addContent(url);
    }

    int size() {
        return mUrls.length;
    }

    VoiceNaviException getError() {
        return mError;
    }

    int getIndex() {
        return mIndex;
    }

    /**
     * Scans in order and stops at the first entry not ready; e.g. DOWNLOADED, DOWNLOADING,
     * FAILED_DOWNLOAD gives PREPARING. DOWNLOADED and DELETE_DEFERRED match no branch, so only
     * those let READY through.
     */
    VoiceNaviEngine.PlayerStatus computeStatus() {
        VoiceNaviEngine.PlayerStatus playerStatus = VoiceNaviEngine.PlayerStatus.READY;
        for (String url : mUrls) {
            ContentDownload content = mContentManager.getContent(url);
            ContentDownload.DownloadState downloadState = content.getState();
            if (downloadState == ContentDownload.DownloadState.DOWNLOADING) {
                playerStatus = VoiceNaviEngine.PlayerStatus.PREPARING;
                break;
            }
            else if (downloadState == ContentDownload.DownloadState.FAILED_DOWNLOAD) {
                MicroServer.Logger.d("vn.Playlist", "Failed to download content: " + content.getUrl());
                playerStatus = VoiceNaviEngine.PlayerStatus.FAILED_DOWNLOAD;
                // Kept for getError; a later READY result does not clear it.
                mError = new DownloadFailure(content);
                break;
            }
            else if (downloadState == ContentDownload.DownloadState.FAILED_PLAY) {
                MicroServer.Logger.d("vn.Playlist", "Invalid file: " + content.getUrl());
                playerStatus = VoiceNaviEngine.PlayerStatus.FAILED_PLAY;
                mError = new PlayFailure(content);
                break;
            }
            else if (downloadState == ContentDownload.DownloadState.DELETED) {
                // The record is reused, so later calls see DOWNLOADING and report PREPARING until
                // it finishes.
                mContentManager.redownload(url);
                playerStatus = VoiceNaviEngine.PlayerStatus.PREPARING;
                break;
            }
        }
        return playerStatus;
    }

    boolean isReady() {
        return computeStatus() == VoiceNaviEngine.PlayerStatus.READY;
    }

    /**
     * releaseAllInUse undoes this and runs any deletion deferred meanwhile.
     */
    void markAllInUse() {
        for (String url : mUrls)
            mContentManager.getContent(url).markInUse();
    }

    /**
     * 全コンテンツの使用中フラグを解除する。
     */
    void releaseAllInUse() {
        for (String url : mUrls)
            mContentManager.getContent(url).releaseInUse();
    }

    /**
     * index is a position in the URL array, 0 to size()-1.
     */
    ContentDownload getContent(int index) {
        return mContentManager.getContent(mUrls[index]);
    }

    /**
     * contentを再生失敗としてマークする。
     */
    void markFailed(VoiceNaviEngine.PlayerStatus playerStatus, ContentDownload content) {
        // The next computeStatus reaching this content reports FAILED_PLAY and records a
        // PlayFailure.
        content.markFailedPlay();
    }
}
