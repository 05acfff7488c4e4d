/*
 * Wraps the platform MediaPlayer as one shared player for LocalPlayback. play resets the player,
 * sets the descriptor as its data source and starts asynchronous preparation; onPrepared later
 * starts playback and applies any pending seek. asyncSeekTo carries a seek position that the
 * player could not take yet: seekTo or setAsyncSeekTo store it, and onPrepared applies and clears
 * it. State changes reach LocalPlayback as numeric codes through setState, and the end of a track
 * is forwarded through notifyCompletion.
 */
package com.dalvavan.localplayback;

import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MediaPlayerAndroid implements IMediaPlayerControl, IMediaPlayerResponse, IMediaPlayerState, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private final String LOGTAG = "MediaPlayerAndorid";
	private LocalPlayback localplayback;
	/**
	 * Singleton: only the LocalPlayback passed on the first getInstance call is kept, and later
	 * arguments are ignored.
	 */
	private static MediaPlayerAndroid instance = null;
	private MediaPlayer mediaplayer = null;
	/**
	 * Pending seek in milliseconds; 0 means none, because onPrepared only seeks for values above
	 * 0.
	 */
	private int asyncSeekTo = 0;

	private MediaPlayerAndroid(LocalPlayback localplayback) {
		this.localplayback = localplayback;
		mediaplayer = new MediaPlayer();
		mediaplayer.setOnCompletionListener(this);
		mediaplayer.setOnPreparedListener(this);
	}

	public static synchronized MediaPlayerAndroid getInstance(LocalPlayback localplayback) {
		if (instance == null) {
			instance = new MediaPlayerAndroid(localplayback);
		}
		return instance;
	}

	/**
	 * Runs on the prepare callback after prepareAsync. Playback starts before the seek, and
	 * asyncSeekTo is cleared whether or not the start succeeded, so a stale seek never carries
	 * over to the next source.
	 */
	public void onPrepared(MediaPlayer mp) {
		LPLog.d(LOGTAG, "onPrepared asyncSeekTo=" + asyncSeekTo);
		synchronized (this) {
			try {
				mp.start();
				if (asyncSeekTo > 0) {
					mp.seekTo(asyncSeekTo);
				}
				localplayback.setState(1);
			} catch (IllegalStateException e) {
				localplayback.setState(6);
				LPLog.e(LOGTAG, "ERROR: Illegal state in onPrepared (ignored): " + e);
			}
			asyncSeekTo = 0;
		}
	}

	public void onCompletion(MediaPlayer mp) {
		mediaplayer.stop();
		localplayback.notifyCompletion();
	}


	@Override
	public String play(ParcelFileDescriptor pfd, int startPosition) {
		LPLog.d(LOGTAG, "play with MediaPlayerAndroid");
		// The new source starts at its own start position; a seek still pending from the last
		// source is dropped.
		asyncSeekTo = startPosition > 0 ? startPosition : 0;
		// reset returns the player to idle, which setDataSource needs when a source was already
		// loaded.
		try {
			mediaplayer.reset();
			mediaplayer.setDataSource(pfd.getFileDescriptor());
			mediaplayer.prepareAsync();

			// Set as soon as preparation is queued; onPrepared replaces it with 1 or 6 once
			// preparation ends.
			localplayback.setState(5);

			return "0";
		} catch (IllegalStateException e) {
			LPLog.e(LOGTAG, "ERROR: Illegal state to start playing. msg:" + e.getMessage());
			localplayback.setState(6);
			return "5";
		} catch (IOException e) {
			LPLog.e(LOGTAG, "ERROR: Fail to prepare the source. msg:" + e.getMessage());
			localplayback.setState(6);
			return "7";
		}
	}

	@Override
	public String stop() throws IllegalStateException {
		mediaplayer.stop();
		mediaplayer.reset();
		return "0";
	}

	@Override
	public String pause() throws IllegalStateException {
		mediaplayer.pause();
		return "0";
	}

	@Override
	public String resume() {
		int state = localplayback.getState();
		// Only states 2 and 4 restart the player; any other state returns "0" without touching it.
		if (state != 1 && (state == 2 || state == 4)) {
			try {
				mediaplayer.start();
				localplayback.setState(1);
			} catch (IllegalStateException e) {
				localplayback.setState(6);
				return "5";
			}
		}
		return "0";
	}

	@Override
	public int getCurrentPosition() {
		int currentPosition = 0;
		try {
			// If the player is in a state that rejects the query, 0 is returned.
			currentPosition = mediaplayer.getCurrentPosition();
		} catch (IllegalStateException e) {
			LPLog.d(LOGTAG, "getCurrentPosition: Illegal state: " + e);
		}
		return currentPosition;
	}

	@Override
	public String seekTo(int msec) {
		try {
			// A seek the player rejects, for example while still preparing, is kept and applied in
			// onPrepared, and "0" is still returned.
			mediaplayer.seekTo(msec);
		} catch (IllegalStateException e) {
			LPLog.d(LOGTAG, "illegalStateException on seek - set AsyncSeekTo");
			asyncSeekTo = msec;
		}
		return "0";
	}

	@Override
	public void setAsyncSeekTo(int msec) {
		asyncSeekTo = msec;

	}

	@Override
	public String getType() {
		return "os";
	}

}
