/*
 * Tracks one URL's download into a cache directory with a small state machine. create submits a
 * DownloadTask to a shared two-thread pool; the task streams the HTTP body into a file named from
 * the URL's SHA-256 hex and, on success, stores the file, sets DOWNLOADED and hands the record to
 * ContentManager's LRU cache. Failures set FAILED_DOWNLOAD and delete the partial file, and a
 * cancel discards it. Deletion waits while the record is marked in use. Each start re-arms a timer
 * that shuts the pool down after a quiet minute.
 */
package com.dalvavan.microserver.modules.canaria.voicenavi;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ContentDownload {

    /**
     * DOWNLOADING ends in DOWNLOADED or FAILED_DOWNLOAD; DELETE_DEFERRED becomes DELETED when
     * releaseInUse runs.
     */
    enum DownloadState {
        DOWNLOADING,
        DOWNLOADED,
        FAILED_DOWNLOAD,
        FAILED_PLAY,
        DELETED,
        DELETE_DEFERRED,
    }

    /**
     * Set to null by the shutdown timer and rebuilt lazily in startDownload.
     */
    private static ExecutorService sExecutor = Executors.newFixedThreadPool(2);

    private DownloadState mState;
    private Future<Boolean> mDownloadFuture;
    private File mFile;
    private boolean mInUse = false;
    /**
     * Checked before each read in the copy loop, so a blocked read delays the stop.
     */
    private boolean mCanceled = false;

    private final String mUrl;

    private ContentDownload(String url) {
        mUrl = url;
        mState = DownloadState.DOWNLOADING;
    }

    private boolean isInUse() {
        return mInUse;
    }

    /**
     * Before a file exists this does nothing; while in use it only records DELETE_DEFERRED so
     * playback keeps its file, otherwise it deletes and sets DELETED, which Playlist treats as a
     * cue to download again.
     */
    void deleteFile() {
        if (mFile == null)
            return;   // ダウンロード未完了のため削除するファイルがない
        if (isInUse()) {
            setState(DownloadState.DELETE_DEFERRED);
        } else {
            MicroServer.Logger.d("vn.PlayContent", "deleteFile: " + mUrl);
            mFile.delete();
            setState(DownloadState.DELETED);
        }
    }

    File getFile() {
        return mFile;
    }

    DownloadState getState() {
        return mState;
    }

    String getUrl() {
        return mUrl;
    }

    void markInUse() {
        mInUse = true;
    }

    void markFailedPlay() {
        setState(DownloadState.FAILED_PLAY);
    }

    /**
     * 使用中フラグを解除し、保留中の削除があれば実行する
     */
    void releaseInUse() {
        // The flag is cleared first because deleteFile would otherwise defer again.
        mInUse = false;
        if (getState() == DownloadState.DELETE_DEFERRED)
            deleteFile();
    }

    /**
     * The flag stops the copy loop even if the worker ignores interruption; cancel(true) also
     * interrupts it or keeps a queued task from starting.
     */
    void cancelDownload() {
        mCanceled = true;
        if (mDownloadFuture != null) {
            mDownloadFuture.cancel(true);
        }
    }

    static ContentDownload create(String url, File cacheDir){
        if (url == null)
            throw new AssertionError();
        ContentDownload content = new ContentDownload(url);
        content.startDownload(cacheDir);
        return content;
    }

    /**
     * Runs on a pool thread; the file is set before the state so a reader seeing DOWNLOADED finds
     * it, and the cache put may evict other entries and delete their files.
     */
    void onDownloadFinished(File file) {
        mFile = file;
        setState(DownloadState.DOWNLOADED);
        ContentManager.getInstance().cacheContent(this);
    }

    class DownloadTask implements Callable<Boolean> {

        private final File cacheDir;

        DownloadTask(File cacheDir) {
            if (cacheDir == null)
                throw new AssertionError();
            this.cacheDir = cacheDir;
        }

        @Override
        public Boolean call() throws Exception {
            MicroServer.Logger.d("vn.PlayContent", "start downloading: " + mUrl);
            // The same URL always maps to the same file name, so a redownload overwrites it.
            File file = new File(cacheDir, sha256Hex(mUrl));
            HttpURLConnection httpConn = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                // The file is opened before the URL is parsed, so even a malformed URL creates an
                // empty file, which the catch below removes.
                os = new BufferedOutputStream(new FileOutputStream(file));
                URL url = new URL(mUrl);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.setInstanceFollowRedirects(true);

                httpConn.connect();
                is = httpConn.getInputStream();

                byte[] buffer = new byte[8096];
                while (!mCanceled) {
                    int read = is.read(buffer);
                    if (read < 0)
                        break;
                    os.write(buffer, 0, read);
                }
                os.flush();
                // A cancel seen here discards even a complete file and skips onDownloadFinished,
                // leaving the state DOWNLOADING.
                if (mCanceled) {
                    MicroServer.Logger.d("vn.PlayContent", "deleteFile due to stopFlag: " + mUrl);
                    file.delete();
                    return false;
                }
                MicroServer.Logger.d("vn.PlayContent", "Finish downloaidng: " + mUrl);
                onDownloadFinished(file);

                return true;
            }
            catch (MalformedURLException e) {
                MicroServer.Logger.d("vn.PlayContent", "MalformedURLException: " + e.getMessage());
                setState(DownloadState.FAILED_DOWNLOAD);
                file.delete();
                return false;
            }
            catch (IOException e) {
                MicroServer.Logger.d("vn.PlayContent", "IOException: " + e.getMessage());
                setState(DownloadState.FAILED_DOWNLOAD);
                file.delete();
                return false;
            }
            catch (Exception e) {
                // Other exceptions are logged with their stack trace and fall through to return
                // false after the finally block.
                MicroServer.Logger.w("vn.PlayContent", e);
                setState(DownloadState.FAILED_DOWNLOAD);
                file.delete();
            }
            finally {
                Utils.close(httpConn);
                Utils.closeQuietly(os);
                Utils.closeQuietly(is);
            }
            return false;
        }

        /**
         * Hashes the platform-default bytes of s; if SHA-256 is unavailable the result stays
         * empty.
         */
        private String sha256Hex(String s) {
            String result = "";
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(s.getBytes());
                byte[] bytes = digest.digest();
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < bytes.length; i++) {
                    // The mask maps the signed byte to 0..255, e.g. byte -1 gives 255, written
                    // "ff".
                    buf.append(Integer.toHexString(bytes[i] & 0xff));
                }
                result = buf.toString();
            } catch (NoSuchAlgorithmException e) {
                MicroServer.Logger.w("vn.PlayContent", e);
            }
            return result;
        }
    }

    private void setState(DownloadState state) {
        mState = state;
    }

    /**
     * Also used by ContentManager.redownload; the state is reset first so pollers see DOWNLOADING
     * at once.
     */
    void startDownload(File cacheDir) {
        setState(DownloadState.DOWNLOADING);
        synchronized (this) {
            if (sExecutor == null)
                sExecutor = Executors.newFixedThreadPool(2);
        }
        mDownloadFuture = sExecutor.submit(new DownloadTask(cacheDir));
        scheduleExecutorShutdown();
    }

    private static Timer sTimer;
    /**
     * Each call replaces the previous timer, so the pool shuts down 60 s after the last
     * submission; shutdown waits up to 60 s, then forces cancellation and waits 60 s more.
     */
    private static synchronized void scheduleExecutorShutdown() {
        if (sTimer != null)
            sTimer.cancel();
        sTimer = new Timer(true);
        sTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ExecutorService exec = sExecutor;
                // Clearing the field first makes the next startDownload build a fresh pool instead
                // of using one being shut down.
                sExecutor = null;
                MicroServer.Logger.d("vn.PlayContent", "Shutdown sExecutor");
                exec.shutdown(); // Disable new tasks from being submitted
                try {
                    // Wait a while for existing tasks to terminate
                    if (!exec.awaitTermination(60, TimeUnit.SECONDS)) {
                        MicroServer.Logger.d("vn.PlayContent", "ShutdownNow sExecutor");
                        exec.shutdownNow(); // Cancel currently executing tasks
                        // Wait a while for tasks to respond to being cancelled
                        if (!exec.awaitTermination(60, TimeUnit.SECONDS))
                            MicroServer.Logger.w("vn.PlayContent", "Executor did not terminate");
                    }
                } catch (InterruptedException ie) {
                    MicroServer.Logger.d("vn.PlayContent", "ShutdownNow_2 sExecutor");
                    // (Re-)Cancel if current thread also interrupted
                    exec.shutdownNow();
                    // Preserve interrupt status
                    Thread.currentThread().interrupt();
                }
            }
        }, 60 * 1000);
    }
}
