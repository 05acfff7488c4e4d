/*
 * Plays an HLS stream by giving AbstractPlayer's decoder one downloaded segment buffer at a time.
 * setDataSourcePath must run before prepare or prepareAsync. Each of those builds a fresh
 * SegmentDownloader and lets it fetch the playlist and first segment. Its callback then starts
 * playlist refresh, takes the first buffer as dataSource and hands off to the superclass.
 * resolveEndState later switches to each following buffer, and stop and release shut the
 * downloader down.
 */
package dalvavan.library.audio.hls;

import android.media.MediaCodec;

import dalvavan.library.audio.cache.GeneralCache;
import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.player2.AbstractPlayer;

import java.nio.ByteBuffer;

public class HlsMediaCodecPlayer extends AbstractPlayer {
    String sourceUrl;
    /**
     * Replaced on every prepare call and null before the first one, which is why stop and release
     * check it.
     */
    SegmentDownloader downloader;
    public HlsMediaCodecPlayer(GeneralCache cache) {
        super(cache);
    }

    @Override
    public void stop() {
        AudioLogger.INSTANCE.debug("HLSMediaCodecPlayer", "stop");
        super.stop();
        if (downloader != null) {
            downloader.cancel();
        }
    }

    @Override
    public void prepare() {
        AudioLogger.INSTANCE.debug("HLSMediaCodecPlayer", "prepare");
        downloader = new SegmentDownloader(context);
        // start runs the callback on this thread before it returns. So prepare blocks until the
        // playlist and first segment are fetched and super.prepare has run. Error 108 covers both
        // a failed start and a list that is already finished.
        boolean result = downloader.start(sourceUrl, new Callback() {
            @Override
            void call() {
                try {
                    downloader.scheduleRefresh();
                    dataSource = downloader.nextDownloadBuffer();
                    HlsMediaCodecPlayer.super.prepare();
                } catch (ReachEndListException e) {
                    notifyError(108);
                }
            }
        });
        if (!result) {
            notifyError(108);
        }
    }

    @Override
    public void release() {
        AudioLogger.INSTANCE.debug("HLSMediaCodecPlayer", "release");
        super.release();
        if (downloader != null) {
            downloader.clearCache();
        }
    }

    @Override
    public void prepareAsync() {
        AudioLogger.INSTANCE.debug("HLSMediaCodecPlayer", "prepareAsync");
        // The download and super.prepareAsync both run on this new thread, so the caller returns
        // at once and failures surface only through notifyError.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloader = new SegmentDownloader(context);
                boolean result = downloader.start(sourceUrl, new Callback() {
                    @Override
                    void call() {
                        try {
                            downloader.scheduleRefresh();
                            dataSource = downloader.nextDownloadBuffer();
                            HlsMediaCodecPlayer.super.prepareAsync();
                        } catch (ReachEndListException e) {
                            notifyError(108);
                        }
                    }
                });
                if (!result) {
                    notifyError(108);
                }
            }
        }).start();
    }

    @Override
    public void setDataSourcePath(String path) {
        AudioLogger.INSTANCE.debug("HLSMediaCodecPlayer", "setDataSource");
        sourceUrl = path;
    }

    /**
     * Carries playback across a segment boundary. It makes the next downloaded buffer the
     * dataSource, rebuilds the extractor on it and queues that buffer's first sample into the
     * given codec input slot. COMPLETED comes only when the downloader reports the ended list
     * fully consumed. An extractor that cannot be rebuilt, or a segment with no readable sample,
     * gives ERROR.
     */
    @Override
    protected PlayState resolveEndState(MediaCodec codec, int index) {
        try {
            dataSource = downloader.nextDownloadBuffer();
        } catch (ReachEndListException e) {
            // File ends
            AudioLogger.INSTANCE.debug("HLSMediaCodecPlayer", "Reaches to End List. Exiting decoder loop");
            return PlayState.COMPLETED;
        }
        if (!prepareExtractor(true)) {
            AudioLogger.INSTANCE.error("HLSMediaCodecPlayer", "failed to update MediaExtractor");
            return PlayState.ERROR;
        }
        ByteBuffer inputBuffer = codec.getInputBuffers()[index];
        int sampleSize = extractor.readSampleData(inputBuffer, 0);
        if (sampleSize < 0) {
            AudioLogger.INSTANCE.debug("HLSMediaCodecPlayer", "No more samples to be read");
            return PlayState.ERROR;
        }
        codec.queueInputBuffer(index, 0, sampleSize, positionUs, 0);
        extractor.advance();
        // Returning the current state unchanged keeps the decoder loop going.
        return state;
    }
}
