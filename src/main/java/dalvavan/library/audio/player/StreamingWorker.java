/*
 * Runs MediaCodec-based streaming playback for one request. start installs a DataFeeder on the
 * player, writes the initial data into the cache, prepares the player and then blocks until cancel
 * is called. After that the cache file is closed and deleted.
 */
package dalvavan.library.audio.player;

import dalvavan.library.audio.Streamer;
import dalvavan.library.audio.cache.GeneralCache;
import dalvavan.library.audio.adts.AudioLogger;

/**
 * ストリーミング情報を元に、デコードを行う。
 */
public class StreamingWorker implements Looper2 {
	PlayerContext context;
	Streamer streamer;
	GeneralCache cache;

	private Player player;
	private boolean cancelled = false;
	
	public StreamingWorker(PlayerContext request) {
		this.context = request;
		this.streamer = request.getStreamer();
		this.cache = request.getCache();
	}

	@Override
	public synchronized void cancel() {
		AudioLogger.debug("StreamingLooper", "canceled");
		cancelled = true;
		notify();
	}

	private boolean decodeAndWait(byte[] residualData) {
		boolean doLoop = false;
		AudioLogger.debug("StreamingLooper", "using MediaCodec and AudioTrack to play sound");
		if (this.player instanceof StreamingPlayer) {
			((StreamingPlayer)this.player).setChunkCallback(new DataFeeder(this));
		}
		cache.open();
		try {
			if (cache.write(residualData)){
				synchronized (this) {
					// Checked under the same lock cancel takes, so a cancel that lands before
					// prepare skips it.
					if (cancelled) {
						AudioLogger.debug("StreamingLooper", "already canceled right before prepare");
						return false;
					}
					player.prepareFileDescriptor(context.getSourceHandle(), 0);
					doLoop = true;
				}
			}
			while (!cancelled) {
				synchronized (this) {
					try {
						// The 100 ms timeout re-checks cancelled even if a notify is missed.
						wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// true only when the initial data was written and prepare was issued.
			return doLoop;
		}finally {
			AudioLogger.debug("StreamingLooper", "clean up cachefile");
			cache.close();
			cache.deleteFile();
		}
	}

	@Override
	public boolean start(final byte[] data) {
		this.player = context.getPlayer();
		return decodeAndWait(data);
	}

}
