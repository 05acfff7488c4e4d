/*
 * Plays a stream from the partly downloaded cache file through a MediaPlayer2, rebuilding the
 * player whenever it must read further into the file. prepareFileDescriptor and prepareAgain both
 * go through prepareCore, which replaces mediaPlayer with a new instance over the cache.
 * notifyStarted then restores the saved position, and seekInternal chooses between re-preparing,
 * waiting on a cache threshold or jumping to the readable end. Positions and byte offsets are
 * converted in proportion to the cache size over the player's duration.
 */
package dalvavan.library.audio.player;

import java.io.FileInputStream;
import java.io.IOException;

import android.media.AudioManager;
import android.os.PowerManager;
import dalvavan.library.audio.AudioDeviceQuirks;
import dalvavan.library.audio.StreamInfo;
import dalvavan.library.audio.player2.AndroidMediaPlayer;
import dalvavan.library.audio.player2.MediaFileMediaCodecPlayer;
import dalvavan.library.audio.player2.MediaPlayer2;
import dalvavan.library.audio.adts.AudioLogger;

public class MediaFilePlayer extends AbstractPlayer
		implements MediaPlayer2.CompletionListener, MediaPlayer2.PreparedListener, MediaPlayer2.ErrorListener {
	/**
	 * Saved playback position carried across player rebuilds; pause and getSource take the larger
	 * of it and the player's own position.
	 */
	protected int position;
	/**
	 * duration and bufferedPosition are snapshots taken in checkCompletionError and reported by
	 * getSource while the new player has no positive duration.
	 */
	protected int duration;
	protected int bufferedPosition;
	/**
	 * Holds only 100, 200 or 300 through setState; the constructor starts at 300, play sets 100
	 * and pause sets 200.
	 */
	protected int state;
	
	public MediaFilePlayer(PlayerContext request) {
		super(request);
		position = 0;
		duration = 0;
		bufferedPosition = 0;
		state = 300;
		this.cache = request.getCache();
	}

	@Override
	public boolean prepareUrl(int sourceHandle, final String path) {
		AudioLogger.debug("MediaFilePlayer", "unsupported prepare");
		return false;
	}

	protected boolean positionBuffered(int targetPosition) {
		return cache.hasBufferedAtLeast(positionToBytes(targetPosition));
	}

	/**
	 * Maps a position by its share of the duration: with cache.getRemaining() 1,000,000 and
	 * duration 200,000, position 50,000 gives 250,000 bytes.
	 */
	protected int positionToBytes(int targetPosition) {
		int durationHint = getDuration();
		return (int) (cache.getRemaining()*((float)targetPosition/(float)durationHint));
	}

	@Override
	protected void notifyStarted(MediaPlayer2 mp2) {
		int statusCode = 100;
		// A player prepared while paused is paused again at once and reported as 200.
		if (state == 200) {
			mp2.pause();
			statusCode = 200;
		}
		// Restores the saved position after a new player is prepared; if that point is not yet
		// cached, seek may put the player into buffering and that code is reported instead.
		if (position >= 0) {
			if (positionBuffered(position)) {
				mp2.seekTo(position);
			}else {
				int result = seek(position, true);
				if (result > 0) {
					statusCode = result;
				}
			}
		}
		streamer.notifyPreparedResult(request.getSourceHandle(), setState(statusCode));
	}

	@Override
	public synchronized int pause() {
		AudioLogger.debug("MediaFilePlayer", "pause() ThreadID="+Thread.currentThread().getId());
		if (this.mediaPlayer == null) {
			return -1;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		int pos = mediaPlayer.getCurrentPosition();
		// A freshly prepared player may report an earlier position than the saved one, so the
		// larger value is kept.
		position = (pos > position ? pos : position);
		return setState(200);
	}

	@Override
	public boolean prepareFileDescriptor(int sourceHandle, int start) {
		AudioLogger.debug("MediaFilePlayer", "prepare() handle="+sourceHandle+" pos="+start);
		AudioLogger.debug("MediaFilePlayer"," ThreadID="+Thread.currentThread().getId());
		synchronized (this) {
			// A negative start keeps the saved position, which notifyStarted restores after the
			// asynchronous prepare.
			if (start >= 0) {
				this.position = start;
			}
			if (prepareCore(sourceHandle, (int) this.cache.getRemaining(), true)) {
				return true;
			}
			return false;
		}
	}

	protected int getDuration() {
		return mediaPlayer.getDuration();
	}

	protected synchronized boolean prepareAgain(int startPosition) {
		AudioLogger.debug("MediaFilePlayer", "prepareAgain");
		position = startPosition;
		return prepareCore(request.getSourceHandle(), (int) cache.getRemaining(), false);
	}

	@Override
	public synchronized int play(final StreamInfo info, int startPosition) {
		AudioLogger.debug("MediaFilePlayer", "play() startPos="+startPosition+" ThreadID="+Thread.currentThread().getId());
		if (this.mediaPlayer == null) {
			return -1;
		}
		// Only a paused player is resumed; in any other state the current state is returned
		// unchanged.
		if (state != 200) {
			return state;
		}
		setState(100);
		// -1 resumes from the saved position; restartPlaying false lets an unbuffered target enter
		// buffering even though state is now 100.
		if (startPosition != -1) {
			position = startPosition;
		}
		return seekInternal(position, true, false);
	}

	@Override
	public synchronized int seek(int newpos, boolean waitBuffering) {
		AudioLogger.debug("MediaFilePlayer", "seek() newpos="+newpos+" waitBuffering="+waitBuffering);
		if (this.mediaPlayer == null) {
			return -1;
		}
		// restartPlaying true means that while paused an unbuffered target is only recorded in
		// position, and 0 is returned.
		return seekInternal(newpos, waitBuffering, true);
	}

	/**
	 * Return seek-position for a streaming playback.
	 * 位置情報の長さは、Durationに揃えて返す。
	 */
	@Override
	public synchronized StreamInfo getSource() {
		StreamInfo info = new StreamInfo();
		info.setPosition(0);
		info.setLength(0);
		info.setBufferedLength(0);
		
		if (mediaPlayer != null) {
			int pos = mediaPlayer.getCurrentPosition();
			if (pos > position) {
				info.setPosition(pos);
			}else {
				info.setPosition(position);
			}
			int currentDuration = getDuration();
			// A new player may not report a duration yet; then the snapshot saved by
			// checkCompletionError is returned.
			if (currentDuration > 0) {
				info.setLength(currentDuration);
				info.setBufferedLength(byteOffsetToPosition(cache.getBufferedContentSize()));
			}else {
				info.setLength(duration);
				info.setBufferedLength(bufferedPosition);
			}
		}
		return info;
	}

	/**
	 * Check whether cache-file is completely downloaded.
	 * if cache file is not filled, this playback is stopped temporaly.
	 */
	@Override
	protected boolean checkCompletionError(MediaPlayer2 mp2, int sourceHandle) {
		if (!cache.isComplete()) {
			//if there is no possibility of downloading data, stop the playback
			int status = streamer.getLastResult();
			if (status != 0) {
				AudioLogger.debug("MediaFilePlayer", "streamer has already stopped.");
				return true;
			}
			AudioLogger.debug("MediaFilePlayer", "cache file is not filled. wait for further data");
			// Saved before re-preparing so getSource can still report them while the new player
			// has no duration.
			position = mp2.getCurrentPosition();
			bufferedPosition = byteOffsetToPosition(cache.getBufferedContentSize());
			duration = getDuration();
			streamer.notifyBufferingStart(sourceHandle);
			this.prepareFileDescriptor(sourceHandle, position);
		}
		return false;
	}

	/**
	 * ストリーム再生を行うMeidaPlayerを生成する。
	 */
	protected synchronized boolean prepareCore(int sourceHandle, final int targetSize, boolean play) {
		AudioLogger.debug("MediaFilePlayer", "prepareCore() handle="+sourceHandle);
		if (mediaPlayer != null){
			mediaPlayer.release();
		}

		MediaPlayer2 mp2;
		// Quirk flag 32 selects the MediaCodec-based player built over the cache; otherwise the
		// platform player is used.
		if (AudioDeviceQuirks.hasFlag(32L)) {
			AudioLogger.debug("MediaFilePlayer", "MediaFileMediaCodecPlayer is generated");
			mp2 = new MediaFileMediaCodecPlayer(cache);
		}else {
			AudioLogger.debug("MediaFilePlayer", "AndroidMediaPlayer is generated");
			mp2 = new AndroidMediaPlayer();
		}

		mp2.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		mp2.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp2.setOnErrorListener(this);
		mp2.setOnPreparedListener(this);
		mp2.setOnCompletionListener(this);
		cache.open();
		cache.prepare();
		try {
			FileInputStream fd = new FileInputStream(cache.getCacheFile());
			// The source starts after the cache header and spans targetSize bytes; the stream is
			// closed once the descriptor has been handed over.
			mp2.setDataSourceFileDescriptor(fd.getFD(), cache.getHeaderLength(), targetSize);
			fd.close();
		} catch (IOException e) {
			AudioLogger.error("MediaFilePlayer", "setDataSource exception");
			mp2.release();
			return false;
		} catch (IllegalStateException e1) {
			AudioLogger.error("MediaFilePlayer", "IllegalStateExeption");
			mp2.release();
			return false;
		}
		try {
			mediaPlayer = mp2;
			// prepareFileDescriptor passes true to use prepareAsync; prepareAgain passes false, so
			// prepare is used and seekInternal can pause the player right after.
			if (play) {
				mp2.prepareAsync();
			}else {
				mp2.prepare();
			}
			return true;
		} catch (IllegalStateException e2) {
			AudioLogger.error("MediaFilePlayer", "IllegalStateExeption");
			mp2.release();
			cache.close();
			return false;
		}
	}

	protected int seekInternal(int newpos, boolean waitBuffering, boolean restartPlaying) {
		if (mediaPlayer == null) {
			return -1;
		}
		// Clamps to 0..duration: -5 becomes 0, and any target at or past the duration stops
		// playback with state 300.
		int value = Math.min(getDuration(), Math.max(0, newpos));
		if (value >= getDuration()) {
			try {
				stop();
			}catch (IllegalStateException e){
			}
			return setState(300);
		}else if(positionBuffered(value)) {
			if (prepareAgain(value)) {
				if (mediaPlayer == null) {
					return 300;
				}
				if (state == 200){
					mediaPlayer.pause();
				}
				return setState(state);
			}else {
				return -1;
			}
		}else if (waitBuffering) {
			int resultState = 0;
			// Enters buffering unless a seek arrives while paused: a SeekListener is registered at
			// byte threshold positionToBytes(value), and 700 is returned without being stored in
			// state.
			if (!restartPlaying || state != 200) {
				AudioLogger.debug("MediaFilePlayer", "position="+value+" state is now BUFFERING_STATE");
				mediaPlayer.pause();
				cache.increaseBufferMargin();
				cache.setThreshold(new SeekListener(this).withTarget(value), positionToBytes(value));
				resultState = 700;
			}
			position = value;
			return setState(resultState);
		}else {
			// Without waiting, the player moves to the last readable position instead: 250,000
			// readable of 1,000,000 bytes with duration 200,000 gives 50,000.
			int bufferedPosition = byteOffsetToPosition(cache.getReadableSize());
			AudioLogger.debug("MediaFilePlayer", "requesting media player to seek to "+bufferedPosition);
			if (prepareAgain(bufferedPosition)) {
				if (state == 200) {
					mediaPlayer.pause();
				}
				return setState(state);
			}else {
				return -1;
			}
		}
	}

	protected int setState(int newState) {
		// Codecs such as 700, 0 or -1 are passed through to the caller without changing state.
		if (newState == 100
				|| newState == 200
				|| newState == 300) {
			state = newState;
		}
		return newState;
	}

	protected int byteOffsetToPosition(long offset) {
		int durationHint = getDuration();
		long totalSizeHint = cache.getRemaining();
		// A complete cache maps every offset to the full duration; otherwise the offset's share of
		// the total size scales the duration.
		if(cache.isComplete()) {
			return durationHint;
		}else {
			return (int) ((float)durationHint * ((float)offset/(float)totalSizeHint));
		}
	}

}
