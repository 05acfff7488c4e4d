/*
 * Plays a stream in one of two ways: straight from a URL through the platform player, or from the
 * cache file through a MediaCodec-based player that pulls further data through the chunk callback.
 * Each prepare releases the previous player, then builds and wires a new one. It starts an
 * asynchronous prepare and only then stores the player in mediaPlayer.
 */
package dalvavan.library.audio.player;

import java.io.FileInputStream;
import java.io.IOException;

import android.media.AudioManager;
import android.os.PowerManager;
import dalvavan.library.audio.player2.AndroidMediaPlayer;
import dalvavan.library.audio.player2.MediaPlayer2;
import dalvavan.library.audio.player2.StreamingMediaCodecPlayer;
import dalvavan.library.audio.adts.AudioLogger;

public class StreamingPlayer extends AbstractPlayer {
	private MediaPlayer2.DataListener chunkCallback = null;
	
	public StreamingPlayer(PlayerContext request) {
		super(request);
		this.cache = request.getCache();
	}

	@Override
	public boolean prepareUrl(int sourceHandle, final String path) {
		AudioLogger.debug("StreamingPlayer", "prepare() handle="+sourceHandle+" url="+path);
		AudioLogger.debug("StreamingPlayer"," ThreadID="+Thread.currentThread().getId());
		synchronized (this) {
			if (mediaPlayer != null){
				mediaPlayer.release();
			}
			// URL playback reads no cache, so the reference is dropped here.
			cache = null;
			AudioLogger.debug("StreamingPlayer", "AndroidMediaPlayer is generated");
			MediaPlayer2 mp2 = new AndroidMediaPlayer();

			mp2.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			mp2.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp2.setOnErrorListener(this);
			mp2.setOnPreparedListener(this);
			mp2.setOnCompletionListener(this);
			mp2.setOnInfoListener(this);
			try {
				mp2.setDataSourcePath(path);
			} catch (IOException e) {
				AudioLogger.error("StreamingPlayer", "setDataSource exception");
				mp2.release();
				return false;
			} catch (IllegalStateException e1) {
				AudioLogger.error("StreamingPlayer", "IllegalStateExeption");
				mp2.release();
				return false;
			}
			try {
				mp2.prepareAsync();
			} catch (IllegalStateException e2) {
				AudioLogger.error("StreamingPlayer", "IllegalStateExeption");
				mp2.release();
				return false;
			}
			// Stored only after prepareAsync succeeded; on any failure the new player is released
			// and false returned.
			mediaPlayer = mp2;
			return true;
		}
	}

	@Override
	public boolean prepareFileDescriptor(int sourceHandle, int start) {
		AudioLogger.debug("StreamingPlayer", "prepare() handle="+sourceHandle+" pos="+start);
		AudioLogger.debug("StreamingPlayer"," ThreadID="+Thread.currentThread().getId());
		synchronized (this) {
			if (mediaPlayer != null){
				mediaPlayer.release();
			}

			MediaPlayer2 mp2;
			AudioLogger.debug("StreamingPlayer", "StreamingMediaCodecPlayer is generated");
			// Built over the cache; start is not used, so playback begins at offset 0 of the cache
			// file.
			mp2 = new StreamingMediaCodecPlayer(cache);

			mp2.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			mp2.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp2.setOnErrorListener(this);
			mp2.setOnPreparedListener(this);
			mp2.setOnCompletionListener(this);
			mp2.setOnInfoListener(this);
			// chunkCallback must be set before this call to be attached; StreamingWorker installs
			// a DataFeeder just before preparing.
			mp2.setOnDataListener(chunkCallback);
			try {
				FileInputStream fd = new FileInputStream(cache.getCacheFile());
				// The source covers the cache file from byte 0 for cache.getRemaining() bytes,
				// with no header offset.
				mp2.setDataSourceFileDescriptor(fd.getFD(), 0, cache.getRemaining());
				fd.close();
			} catch (IOException e) {
				AudioLogger.error("StreamingPlayer", "setDataSource exception");
				mp2.release();
				return false;
			} catch (IllegalStateException e1) {
				AudioLogger.error("StreamingPlayer", "IllegalStateExeption");
				mp2.release();
				return false;
			}
			try {
				mp2.prepareAsync();
			} catch (IllegalStateException e2) {
				AudioLogger.error("StreamingPlayer", "IllegalStateExeption");
				mp2.release();
				return false;
			}
			mediaPlayer = mp2;
			return true;
		}
	}

	/**
	 * ストリーミングデータ入力を受け付けるコールバック情報を設定する。
	 */
	public void setChunkCallback(MediaPlayer2.DataListener chunkCallback) {
		// Takes effect only on the next prepareFileDescriptor.
		this.chunkCallback = chunkCallback;
	}

}
