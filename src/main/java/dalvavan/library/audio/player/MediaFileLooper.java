package dalvavan.library.audio.player;

import dalvavan.library.audio.Streamer;
import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.cache.GeneralCache;

/**
 * Writes a media file's data into its cache and has the player prepare once 256 KiB, or the whole
 * file if smaller, is cached; then keeps the cache until the stream is cancelled.
 */
class MediaFileLooper implements Looper2 {
	private static final int INITIAL_BUFFER_SIZE = 256 * 1024;

	private final PlayerContext request;
	private final Streamer streamer;
	private final GeneralCache cache;
	private boolean cancelled = false;

	MediaFileLooper(PlayerContext request) {
		this.request = request;
		this.streamer = request.getStreamer();
		this.cache = request.getCache();
	}

	@Override
	public synchronized void cancel() {
		AudioLogger.debug("MediaFileLooper", "canceled");
		cancelled = true;
		notify();
	}

	@Override
	public boolean start(byte[] data) {
		Player player = request.getPlayer();
		int initialSize = Math.min(INITIAL_BUFFER_SIZE, request.getContentSize());
		boolean prepared = false;
		try {
			// false: the content does not fit the cache (too large, or no free storage)
			if (!cache.open()) {
				return false;
			}
			while (data != null && !cancelled) {
				cache.write(data);
				if (!prepared && cache.getBufferedContentSize() >= initialSize) {
					AudioLogger.debug("MediaFileLooper", "prepare with cached size=" + cache.getBufferedContentSize());
					if (!player.prepareFileDescriptor(request.getSourceHandle(), request.getStartPosition())) {
						return false;
					}
					prepared = true;
				}
				data = streamer.readStreamData(request, true);
			}
			// the player reads the cache file until the stream is stopped
			synchronized (this) {
				while (prepared && !cancelled) {
					try {
						wait(100);
					} catch (InterruptedException e) {
					}
				}
			}
			return prepared || cancelled;
		} finally {
			AudioLogger.debug("MediaFileLooper", "clean up cachefile");
			cache.close();
			cache.deleteFile();
		}
	}
}
