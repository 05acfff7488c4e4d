/*
 * Supplies the media player with streaming input. Each filter call pulls the next chunk from the
 * worker's streamer and rewrites the worker's cache with it. It returns false once no data is left
 * or any cache step fails.
 */
package dalvavan.library.audio.player;

import dalvavan.library.audio.player2.MediaPlayer2;
import dalvavan.library.audio.adts.AudioLogger;

/**
 * Audioデータ入力用コールバック。
 */
class DataFeeder implements MediaPlayer2.DataListener {
	final StreamingWorker sl;

	DataFeeder(StreamingWorker sl) {
		this.sl = sl;
	}

	@Override
	public boolean filter(MediaPlayer2 mp2, byte[] buffer) {
		byte[] data = sl.streamer.readStreamData(sl.context, false);
		if (data == null) {
			AudioLogger.debug("StreamingLooper", "no further data");
			return false;
		}
		// A passed buffer goes in ahead of the new chunk: 100 buffered bytes and a 400-byte chunk
		// size the cache to 500.
		if (buffer != null) {
			if(!sl.cache.truncate(data.length + buffer.length)) {
				AudioLogger.error("StreamingLooper", "failed to set length");
				return false; 
			}
			if(!sl.cache.write(buffer)) {
				AudioLogger.error("StreamingLooper", "failed to wirte residual data");
				return false;
			}
		} else {
			if(!sl.cache.truncate(data.length)) {
				AudioLogger.error("StreamingLooper", "failed to set length");
				return false;
			}
		}
		if(!sl.cache.write(data)) {
			return false;
		}
		return true;
	}
}
