/*
 * Variant of MediaFilePlayer that prepares each player over only the bytes buffered so far,
 * recorded in dataSize. For codecs 0 and 16, and for 12 without a VBR header, it scales the
 * reported duration up to the full file. A 500 ms polling timer records the playback position
 * while playing. checkCompletionError falls back to that position when a player at the end of its
 * data reports 0, then prepares again over the larger cache. Release, error and completion each
 * cancel the timer.
 */
package dalvavan.library.audio.player;

import java.io.UnsupportedEncodingException;
import java.util.Timer;

import dalvavan.library.audio.player2.MediaPlayer2;
import dalvavan.library.audio.adts.AudioLogger;

public class MediaFileStrictPlayer extends MediaFilePlayer {
	/**
	 * Byte length given to the current player as its data source, and the divisor in
	 * scaleByDataSize.
	 */
	private int dataSize = 0;
	int pollingPosition = 0;
	private Timer pollingTimer;

	public MediaFileStrictPlayer(PlayerContext request) {
		super(request);
		dataSize = 0;
	}

	private boolean hasVbrHeader() {
		// Looks for a Xing, Info or VBRI tag 4 bytes past each candidate offset; a short read ends
		// the search with false.
		int[] FIRST_OFFSET = {0, 9, 17, 32};
		for (int offset: FIRST_OFFSET) {
			byte[] tag = new byte[4];
			if (cache.read(tag, offset + 4, 4) != 4) {
				return false;
			} else {
				try {
					if ("Xing".equals(new String(tag, "UTF-8"))) {
						AudioLogger.debug("MediaFileStrictPlayer", "Xing header (Xing) is detected");
						return true;
					} else if ("Info".equals(new String(tag, "UTF-8"))) {
						AudioLogger.debug("MediaFileStrictPlayer", "Xing header (Info) is detected");
						return true;
					} else if ("VBRI".equals(new String(tag, "UTF-8"))) {
						AudioLogger.debug("MediaFileStrictPlayer", "VBRI header is detected");
						return true;
					}
				} catch (UnsupportedEncodingException e) {
					AudioLogger.error("MediaFileStrictPlayer", "checking header fails");
				}
			}
		}
		return false;
	}

	@Override
	protected synchronized void releaseMediaPlayer() {
		AudioLogger.debug("MediaFileStrictPlayer", "releaseMediaPlayer()");
		if (pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer = null;
		}
		super.releaseMediaPlayer();
	}

	@Override
	protected void notifyStarted(MediaPlayer2 mp2) {
		// Created once per player; release and the end paths clear it, so the next start creates a
		// new Timer.
		if (pollingTimer == null) {
			pollingTimer = new Timer();
			PollingTask task = new PollingTask(this);
			pollingTimer.scheduleAtFixedRate(task, 500, 500);
		}
		super.notifyStarted(mp2);
	}

	@Override
	public boolean prepareFileDescriptor(int sourceHandle, int start) {
		AudioLogger.debug("MediaFileStrictPlayer", "prepare() handle="+sourceHandle+" pos="+start);
		AudioLogger.debug("MediaFileStrictPlayer"," ThreadID="+Thread.currentThread().getId());
		synchronized (this) {
			if (start >= 0) {
				this.position = start;
			}
			// The new player sees only what is cached now, e.g. 1,000,000 bytes of a
			// 4,000,000-byte file.
			dataSize = (int)this.cache.getBufferedContentSize();
			if (prepareCore(sourceHandle, dataSize, true)) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected int getDuration() {
		final int duration = mediaPlayer.getDuration();
		long remainHint = cache.getRemaining();
		int fileSize = (int) remainHint;

		// The codec selects the duration rule; for 12 a VBR header gives the true full
		// duration, so no scaling is applied.
		switch (request.getCodec()) {
		case 0:
		case 16:
			return scaleByDataSize(duration, fileSize, dataSize);

		case 12:
			if (hasVbrHeader()) {
				return mediaPlayer.getDuration();
			}
			return scaleByDataSize(duration, fileSize, dataSize);

		default:
		    return mediaPlayer.getDuration();
		}
	}

	@Override
	public boolean onError(MediaPlayer2 mp2, int what, int extra) {
		AudioLogger.debug("MediaFileStrictPlayer", "onError what="+what+" Extra="+extra);
		AudioLogger.debug("MediaFileStrictPlayer","  ThreadID="+Thread.currentThread().getId());
		if (pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer = null;
		}
		// For codecs 16 and 17 an error on a partial cache is handled as a completion, which
		// prepares again over the bytes cached since.
		if ((request.getCodec() == 17 ||
			 request.getCodec() == 16) && 
			dataSize < cache.getRemaining()) {
			AudioLogger.debug("MediaFileStrictPlayer", "call onCompleation insted. dataSourceSize="+dataSize);
			onCompletion(mp2);
			return true;
		}
		return super.onError(mp2, what, extra);
	}

	@Override
	protected synchronized boolean prepareAgain(int startPosition) {
		AudioLogger.debug("MediaFileStrictPlayer", "prepareAgain");
		position = startPosition;
		// Refreshed before every rebuild so getDuration scales against the bytes the new player
		// was given.
		dataSize = (int) cache.getBufferedContentSize();
		return prepareCore(request.getSourceHandle(), dataSize, false);
	}

	@Override
	protected boolean checkCompletionError(MediaPlayer2 mp2, int sourceHandle) {
		int pos = mp2.getCurrentPosition();
		if (pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer = null;
		}
		// Reaching the end of the prepared bytes before the whole file is cached means more data
		// can follow; a positive streamer result ends playback instead.
		if (dataSize < cache.getRemaining()) {
			//if there is no possibility of downloading data, stop the playback
			int httpStatus = streamer.getLastResult();
			if (httpStatus > 0) {
				AudioLogger.debug("MediaFileStrictPlayer", "streamer has already stopped.");
				return true;
			}
			AudioLogger.debug("MediaFileStrictPlayer", "reached to the current EOF. prepare again. pos="+pos);
			streamer.notifyBufferingStart(sourceHandle);
			// A player at the end may report 0, so the last polled position is used to resume.
			if (pos == 0) {
				AudioLogger.debug("MediaFileStrictPlayer", "pos is zero. use buffered duration. pollingPosition="+pollingPosition);
				pos = pollingPosition;
			}
			this.prepareFileDescriptor(sourceHandle, pos);
		}
		return false;
	}

	// Scales the player's duration by the ratio of the total size to the prepared data size.
	private int scaleByDataSize(int duration, int fileSize, int dataSize) {
		// Example: 60,000 reported over 1,000,000 prepared bytes of a 4,000,000-byte file gives
		// 240,000.
		return (int) ((float)duration * fileSize / this.dataSize);
	}
}
