/*
 * Base class for players that wrap one MediaPlayer2 and relay its callbacks to the Streamer for
 * the request's source handle. play, pause and seek only log and return -1, and getSource returns
 * a StreamInfo with position and lengths at zero, so subclasses supply real playback. The
 * prepared, completion, info and error callbacks compare the reporting player with the current
 * mediaPlayer, so events from a replaced instance do not notify the streamer. The stopped flag,
 * set by stop, makes onPrepared release the player instead of starting it and suppresses error
 * reports in onError. Most state changes happen while holding the monitor of this.
 */
package dalvavan.library.audio.player;

import android.content.Context;
import android.media.MediaPlayer;

import dalvavan.library.audio.AudioMarkerJ;
import dalvavan.library.audio.AudioMarkerL;
import dalvavan.library.audio.StreamInfo;
import dalvavan.library.audio.Streamer;
import dalvavan.library.audio.cache.GeneralCache;
import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.player2.MediaPlayer2;

public abstract class AbstractPlayer implements Player, AudioMarkerJ, AudioMarkerL, MediaPlayer2.PreparedListener, MediaPlayer2.ErrorListener, MediaPlayer2.CompletionListener, MediaPlayer2.InfoListener {

	protected Context context;
	protected Streamer streamer;
	protected MediaPlayer2 mediaPlayer;
	/**
	 * Optional; when set, it is resumed on every release and receives onResume just before a
	 * prepared player starts.
	 */
	protected GeneralCache cache = null;
	protected PlayerContext request;
	/**
	 * Set only by stop and never cleared in this class, so one player object serves a single
	 * playback.
	 */
	protected boolean stopped;
	/**
	 * Net count of BUFFERING_START minus BUFFERING_END info events for the current player, clamped
	 * at zero and reset when the player is released.
	 */
	protected int bufferingCount;

	public AbstractPlayer(PlayerContext request) {
		context = request.getStreamer().getContext();
		streamer = request.getStreamer();
		mediaPlayer = null;
		this.request = request;
		stopped = false;
	}

	@Override
	public synchronized int play(StreamInfo stream, final int startPos) {
		AudioLogger.instance.debug("AbstractPlayer", "play() startPos=" + startPos + " ThreadID=" + Thread.currentThread().getId());
		return -1;
	}

	@Override
	public boolean isBuffering() {
		// Reports buffering as whether a player instance exists at all; bufferingCount is not
		// consulted.
		return mediaPlayer != null;
	}

	/**
	 * Releases the current player and clears bufferingCount, then resumes the cache even
	 * when no player existed.
	 */
	protected synchronized void releaseMediaPlayer() {
		AudioLogger.instance.debug("AbstractPlayer", "releaseMediaPlayer()");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			bufferingCount = 0;
		}
		if (cache != null)
			cache.resume();
	}

	protected void notifyStarted(MediaPlayer2 mp) {
		streamer.notifyPrepared(request.getSourceHandle());
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	@Override
	public synchronized int pause() {
		AudioLogger.instance.debug("AbstractPlayer", "pause() ThreadID=" + Thread.currentThread().getId());
		return -1;
	}

	@Override
	public synchronized void stop() {
		AudioLogger.instance.debug("AbstractPlayer", "stop() ThreadID=" + Thread.currentThread().getId());
		releaseMediaPlayer();
		stopped = true;
	}

	@Override
	public synchronized StreamInfo getSource() {
		StreamInfo stream = new StreamInfo();
		stream.setPosition(0);
		stream.setLength(0);
		stream.setBufferedLength(0);
		return stream;
	}

	@Override
	public void onCompletion(MediaPlayer2 mp) {
		AudioLogger.instance.debug("AbstractPlayer", "onCompletion ThreadID=" + Thread.currentThread().getId());
		boolean hasError = false;
		synchronized (this) {
			// A completion from a player that is no longer current returns without releasing it or
			// notifying.
			if (mediaPlayer != mp) {
				AudioLogger.instance.debug("AbstractPlayer", "new mp was created. do nothing");
				return;
			}
			// The subclass hook must run before release, while the player can still be queried.
			hasError = checkCompletionError(mp, request.getSourceHandle());
			mp.release();
			if (mp == mediaPlayer)
				mediaPlayer = null;
		}

		// The streamer is notified after leaving the synchronized block.
		if (mediaPlayer == null) {
			if (hasError) {
				AudioLogger.instance.debug("AbstractPlayer", "notify error at onCompletion");
				streamer.notifyError(request.getSourceHandle(), 108);
			} else {
				streamer.notifyCompletion(request.getSourceHandle(), 100);
			}
		}
	}

	/**
	 * Hook for subclasses; returning false here makes onCompletion report completion with code 100
	 * rather than error 108.
	 */
	protected boolean checkCompletionError(MediaPlayer2 mp, int handle) {
		return false;
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		synchronized (this) {
			if (mediaPlayer != null)
				mediaPlayer.setVolume(leftVolume, rightVolume);
		}
	}

	/**
	 * reset may throw IllegalStateException in some player states; it is swallowed so release
	 * still runs, and the field is cleared only when it held this instance.
	 */
	protected void releaseQuietly(MediaPlayer2 mediaPlayer2) {
		try {
			mediaPlayer2.reset();
		} catch (IllegalStateException e2) {
		}
		mediaPlayer2.release();
		if (mediaPlayer2 == mediaPlayer)
			mediaPlayer = null;
	}

	@Override
	public void onPrepared(MediaPlayer2 mp) {
		AudioLogger.instance.debug("AbstractPlayer", "onPrepared ThreadID=" + Thread.currentThread().getId());
		synchronized (this) {
			// A stop that arrived during preparation wins: the player is released instead of
			// started.
			if (stopped) {
				releaseMediaPlayer();
			} else {
				if (mp == mediaPlayer) {
					if (cache != null)
						cache.onResume();
					mp.start();
					notifyStarted(mp);
				} else {
					mp.release();
					mediaPlayer = null;
				}
			}
		}
	}

	@Override
	public boolean onInfo(MediaPlayer2 mp, int what, int extra) {
		AudioLogger.instance.debug("AbstractPlayer", "onInfo what=" + what + " extra=" + extra);
		if (mp == mediaPlayer) {
			// Example: START, START, END leaves bufferingCount at 1; a further two END events
			// leave it at 0 because of the clamp.
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				bufferingCount++;
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				bufferingCount--;
				if (bufferingCount < 0)
					bufferingCount = 0;
			}
			AudioLogger.instance.debug("AbstractPlayer", "bufferingStartCount=" + bufferingCount);
		}
		return false;
	}

	@Override
	public boolean onError(MediaPlayer2 mp, int what, int extra) {
		AudioLogger.instance.debug("AbstractPlayer", "onError what=" + what + " Extra=" + extra);
		AudioLogger.instance.debug("AbstractPlayer", "  ThreadID=" + Thread.currentThread().getId());
		synchronized (this) {
			if (mp != mediaPlayer) {
				AudioLogger.instance.debug("AbstractPlayer", "new mp was created. do nothing");
				return true;
			}
			releaseQuietly(mp);
		}
		// After stop, the error is not reported to the streamer.
		if (!stopped)
			streamer.notifyError(request.getSourceHandle(), what);
		return true;
	}

	@Override
	public synchronized int seek(int msec, boolean exact) {
		return -1;
	}

}
