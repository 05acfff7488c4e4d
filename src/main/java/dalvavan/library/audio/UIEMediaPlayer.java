/*
 * Plays audio streams by pairing an Android MediaPlayer with a streamer proxy that is addressed
 * through integer handles. play() asks the proxy for a new handle and returns 110. The prepare
 * methods build a fresh player, release the previous one and record the player against the handle
 * it was given. Player and streamer callbacks act only when a player's handle equals
 * streamerHandleCurrent, so players from replaced streams are discarded quietly. A CacheFile holds
 * duration, buffered length, position and state for the player that pause, seek and resume work
 * on. All of this shared state is changed while holding the monitor of this object.
 */
package dalvavan.library.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;

public class UIEMediaPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		IState {
	private static final String TAG                = "UIEMediaPlayer";
	private static final int    PREPARE_URL_RETRY_COUNT_MAX = 5;

	private Context            context                   = null;
	/**
	 * Obtained from the proxy's getInstance with this object passed in, so the proxy can report
	 * back to it, for example through onUIEStreamerStopped.
	 */
	private UIEStreamerProxy   streamerProxy             = null;
	private MediaPlayer        mediaPlayerCurrent        = null;
	/**
	 * Zero means no active stream; play() treats only values above zero as a valid handle.
	 */
	private int                streamerHandleCurrent     = 0;
	/**
	 * Maps each prepared player to the streamer handle it was prepared for. Callbacks use it to
	 * tell a current player from a stale one.
	 */
	private HashMap<MediaPlayer, Integer>    handleHash = null;
	private UIEMediaPlayerListener StateMachineOnPrepairedListener = null;
	private UIEMediaPlayerListener StateMachineOnErrorListener = null;
	private UIEMediaPlayerListener StateMachineOnCompletionListener = null;
	private UIEMediaPlayerListener StateMachineOnBufferingCompletionListener = null;
	private StreamInfo mStreamInfo        = null;
	private CacheFile  mCacheFile         = null;
	private boolean    fHLS               = false;
	// retry count used when the prepared player reports no duration
	private int        prepareUrlRetryCount = 0;
	
	/**
	 * Anonymous seek-complete listeners lock on this reference so they share the outer object's
	 * monitor, not their own.
	 */
	private final UIEMediaPlayer mInstance;
	
	public UIEMediaPlayer(Context ctx) {
		Log.d(TAG, "UIEMediaPlayer constructor");
		context = ctx;
		streamerProxy = UIEStreamerProxy.getInstance(this, context);
		handleHash = new HashMap<MediaPlayer, Integer>();
		mediaPlayerCurrent = null;
		streamerHandleCurrent = 0;
		StateMachineOnPrepairedListener = null;
		StateMachineOnErrorListener = null;
		StateMachineOnCompletionListener = null;
		mInstance = this;
	}
	
	private void releaseMediaPlayer() {
		Log.d(TAG, "releaseMediaPlayer()");
		synchronized(this) {
			if (mediaPlayerCurrent != null) {
				mediaPlayerCurrent.release();
				handleHash.remove(mediaPlayerCurrent);
				mediaPlayerCurrent = null;
				mStreamInfo = null;
				mCacheFile = null;
			}
		}
	}
	
	private void stopStreamer() {
		Log.d(TAG, "stopStreamer() handle=" + streamerHandleCurrent);
		synchronized(this) {
			if (streamerHandleCurrent > 0) {
				streamerProxy.StreamStop(streamerHandleCurrent);
				streamerHandleCurrent = 0;
			}
		}
	}
		
	/**
	 * Players made here get no CacheFile, so pause and seek return -1 for them, and onPrepared
	 * simply starts playback.
	 */
	public boolean prepare(String url, int handle) {
		Log.d(TAG, "prepare() handle=" + handle);
		Log.d(TAG, " ThreadID=" + Thread.currentThread().getId());
		synchronized(this) {
			mCacheFile = null;
			
			// The old player is released and mediaPlayerCurrent stays null until the new
			// one is stored.
			if (mediaPlayerCurrent != null) {
				mediaPlayerCurrent.release();
				handleHash.remove(mediaPlayerCurrent);
				mediaPlayerCurrent = null;
			}
			
			// A null url creates no player at all; the prepared listener runs at once and the call
			// still reports success.
			if (url == null) {
				if (StateMachineOnPrepairedListener != null)
					StateMachineOnPrepairedListener.run();
				return true;
			}
				
			
			Log.d(TAG, "url=" + url);
			MediaPlayer mp = new MediaPlayer();
			mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnErrorListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			
			try {
				mp.setDataSource(url);
			} catch (IOException e) {
				Log.e(TAG, "setDataSource exception");
				mp.release();
				return false;
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateExeption");
				mp.release();
				return false;
			}
			try {
				mp.prepareAsync();
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateExeption");
				mp.release();
				return false;
			}
	
			// Stored only after both setDataSource and prepareAsync succeed. On failure the new
			// player is released and the old one is already gone.
			mediaPlayerCurrent = mp;
			handleHash.put(mp,  handle);
		}
		return true;
	}

	public boolean prepareFD(FileDescriptor fd, int handle, int filelength, int msecStartPos) {
		Log.d(TAG, "prepareFD() handle=" + handle);
		Log.d(TAG, " ThreadID=" + Thread.currentThread().getId());
		synchronized(this) {
			if (mediaPlayerCurrent != null) {
				mediaPlayerCurrent.release();
				handleHash.remove(mediaPlayerCurrent);
				mediaPlayerCurrent = null;
			}

			MediaPlayer mp = new MediaPlayer();
			mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnErrorListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			
			try {
				// Reads from offset 0 for filelength bytes of the descriptor.
				mp.setDataSource(fd, 0, filelength);
			} catch (IOException e) {
				Log.e(TAG, "setDataSource exception");
				mp.release();
				return false;
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateExeption");
				mp.release();
				return false;
			}
			try {
				mp.prepareAsync();
				// Created only when prepareAsync did not throw. A negative msecStartPos leaves the
				// position at 0.
				mCacheFile = new CacheFile();
				if (msecStartPos >= 0) {
					mCacheFile.position = msecStartPos;
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateExeption");
				mp.release();
				return false;
			}
	
			mediaPlayerCurrent = mp;
			handleHash.put(mp,  handle);
		}
		return true;
	}

	/**
	 * Without fSeekSupport there is no CacheFile, so seek and pause report -1 for this stream.
	 * fHLS is updated only on the seek-capable path and otherwise keeps its previous value.
	 */
	public boolean prepareUrl(String url, int handle, boolean fSeekSupport, int msecStartPos, boolean fHLSUrl) {
		Log.d(TAG, "prepareUrl() url=" + url + " fSeekSupport=" +  fSeekSupport + " fHLSUrl=" + fHLSUrl);
		Log.d(TAG, " ThreadID=" + Thread.currentThread().getId());
		synchronized(this) {
			if (mediaPlayerCurrent != null) {
				mediaPlayerCurrent.release();
				handleHash.remove(mediaPlayerCurrent);
				mediaPlayerCurrent = null;
			}

			MediaPlayer mp = new MediaPlayer();
			mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnErrorListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			
			try {
				mp.setDataSource(url);
			} catch (IOException e) {
				Log.e(TAG, "setDataSource exception");
				mp.release();
				return false;
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateExeption");
				mp.release();
				return false;
			}
			try {
				Log.d(TAG, "calling prepareAsync");
				mp.prepareAsync();
				mediaPlayerCurrent = mp;
				if (fSeekSupport) {
					mCacheFile = new CacheFile();
					mCacheFile.fDirectUrlPlaying = true;
					// The url is kept so onPrepared can prepare it again if the player reports a
					// zero duration.
					mCacheFile.url = url;
					fHLS = fHLSUrl;
					
					if (msecStartPos >= 0) {
						mCacheFile.position = msecStartPos;
					}
				} else {
					mCacheFile = null;
				}
				handleHash.put(mp,  handle);
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateExeption");
				mp.release();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Forwards to CacheFile, which may resume a buffering playback once the requested position
	 * becomes buffered.
	 */
	public synchronized void setCacheFileBufferedLength(int permil) {
		if (mCacheFile != null) mCacheFile.setBufferedLength(permil);
	}
	
	public void reset() {
		Log.d(TAG, "reset() ThreadID=" + Thread.currentThread().getId());
		synchronized(this) {
			if (mediaPlayerCurrent != null) {
				try {
					// The player is reset before releasing it; an IllegalStateException from a
					// player in an unsuitable state is ignored so that the release and streamer
					// stop still happen.
					mediaPlayerCurrent.reset();
				} catch (IllegalStateException e) {
				}
			}
			releaseMediaPlayer();
			stopStreamer();
		}
	}
	
	/**
	 * Returns 200 whenever a CacheFile with a known duration exists, even if the player was not
	 * playing. The position is saved only if it was playing, so an earlier saved position survives
	 * a repeated pause.
	 */
	public synchronized int pause() {
		Log.d(TAG, "pause() ThreadID=" + Thread.currentThread().getId());
		int result = -1;
		if (mCacheFile != null && mCacheFile.duration != 0) {
			// paused
			mCacheFile.state = 200;
			result = 200;
			
			if (mediaPlayerCurrent != null) {
				try {
					if (mediaPlayerCurrent.isPlaying()) {
						mCacheFile.position = mediaPlayerCurrent.getCurrentPosition();
						mediaPlayerCurrent.pause();
					}
				} catch (IllegalStateException e) {
				}
			}
		}
		return result;
	}

	public void stop() {
		Log.d(TAG, "stop() ThreadID=" + Thread.currentThread().getId());
		synchronized(this) {
			releaseMediaPlayer();
			stopStreamer();
		}
	}

	/**
	 * Returns -1 when seeking is not possible, 0 for an ordinary seek, 300 when the target is the
	 * end, 700 when waiting for buffer, and 100 when a buffering state is resumed.
	 */
	public synchronized int seek(int newpos, boolean waitBuffering) {
		int result = -1;
		Log.d(TAG, "seek() newpos=" + newpos + " waitBuffering=" + waitBuffering);
		if (mediaPlayerCurrent != null && mCacheFile!=null && mCacheFile.duration != 0) {
			// Clamps the target: with duration 180000, newpos -50 becomes 0 and newpos 200000
			// becomes 180000, which counts as finished.
			int pos = Math.min(mCacheFile.duration, Math.max(0,newpos));
			result = 0;
			if (pos == mCacheFile.duration) {
				try {
					// stop() releases the player and clears mCacheFile, so nothing after this
					// branch may touch mCacheFile.
					stop();
				} catch (IllegalStateException e) {
				}
				// finished
				result = 300;
			} else {
				if (!mCacheFile.isWithinBufferedRange(pos)) {
					if (waitBuffering) {
						try {
							if (mediaPlayerCurrent.isPlaying()) {
								mediaPlayerCurrent.pause();
								// buffering
								result = 700;
								mCacheFile.state = 700;
								Log.d(TAG, "position=" + pos + " state is now BUFFERING_STATE");
							}
						} catch (IllegalStateException e) {
						}
						// The target is remembered so CacheFile.setBufferedLength can seek there
						// once enough data arrives. State becomes 700 only if the player was
						// playing; otherwise 0 is returned.
						mCacheFile.position = pos;
						return result;
					} else {
						// Without waiting, the seek is cut back to the furthest safe buffered
						// point instead of the requested one.
						pos = mCacheFile.getEffectiveBufferedLength();
					}
				}

				Log.d(TAG, "requesting media player to seek to " + pos);
				if (mCacheFile.state == 700) {
					// start playback only once the seek has completed, so that the
					// player does not briefly play from the old position
					mediaPlayerCurrent.setOnSeekCompleteListener(new OnSeekCompleteListener() {
						public void onSeekComplete(MediaPlayer mp) {
							synchronized(mInstance) {
								if (mediaPlayerCurrent != null && mediaPlayerCurrent == mp) {
									mp.setOnSeekCompleteListener(null);
									try {
										mp.start();
									} catch (IllegalStateException e) {
									}
								}
							}
						}
					});
				}
				try {
					mediaPlayerCurrent.seekTo(pos);
					mCacheFile.position = pos;
					if (mCacheFile.state == 700) {
						// playing
						mCacheFile.state = 100;
						result = 100;
					}
				} catch (IllegalStateException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Resumes a paused stream in place when si is the same object as the current one. Otherwise it
	 * starts a new stream through the proxy and returns 110 on success or -1.
	 */
	public synchronized int play(StreamInfo si, int msecStartPos) {
		int result = 100;
		Log.d(TAG, "play() startPos=" + msecStartPos + " ThreadID=" + Thread.currentThread().getId());

		if (mCacheFile != null && mediaPlayerCurrent != null) {
			// resume URL
			if (mStreamInfo == si) {
				if (mCacheFile.state != 200) {
					Log.d(TAG, "mCacheFile exists but its state is not PAUSE_STATE");
					return -1;
				}
				int pos;
				// -1 means resume from the saved position; any other value is an explicit target.
				if (msecStartPos == -1) {
					pos = mCacheFile.position;
					Log.d(TAG, "play at previous position=" + pos);
				} else {
					pos = msecStartPos;
					Log.d(TAG, "play at specified position=" + pos);
				}
				if (pos >= mCacheFile.duration) {
					Log.d(TAG, "pos specified beyond the duration");
					stop();
					return 300;
				}
				
				// This branch is taken only with an explicit new position, because -1 makes pos
				// equal the saved position. stop() clears mCacheFile and mStreamInfo, and the
				// stream is then restarted through the proxy at msecStartPos.
				if (fHLS && pos != mCacheFile.position) {
					Log.d(TAG, "restarting play as fHLS is true");
					// for HLS the stream is restarted through the streamer instead of seeking
					stop();
					// fall through below to prepare for playing again
				} else {

					if (mCacheFile.isWithinBufferedRange(pos)) {
						Log.d(TAG, "resume playing pos=" + pos);
						// start playback once the seek has completed
						mediaPlayerCurrent.setOnSeekCompleteListener(new OnSeekCompleteListener() {
							public void onSeekComplete(MediaPlayer mp) {
								synchronized(mInstance) {
									if (mediaPlayerCurrent != null && mediaPlayerCurrent == mp) {
										mp.setOnSeekCompleteListener(null);
										try {
											Log.d(TAG, "onSeekCOmpletionListener calls mp.start()");
											mp.start();
										} catch (IllegalStateException e) {
										}
									}
								}
							}
						});
						Log.d(TAG, "mediaPlayerCurrent.seekTo pos=" + pos);
						mediaPlayerCurrent.seekTo(pos);
						mCacheFile.state = 100;
						return result;
					} else {
						// Not yet buffered: the position is kept and playback waits for
						// setBufferedLength to resume it.
						mCacheFile.position = pos;
						mCacheFile.state = 700;
						Log.d(TAG, "position=" + mCacheFile.position + " state is now BUFFERING_STATE");
						return 700;
					}
				}
			}
		}
		
		try {
			if (mediaPlayerCurrent != null) {
				// A player that is still playing blocks a new start. A player whose state raises
				// IllegalStateException is released instead.
				if (mediaPlayerCurrent.isPlaying()) return -1;
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, String.valueOf(e.getMessage()));
			releaseMediaPlayer();
		}
		mStreamInfo = si;
		StreamData[] streams = si.getStreams();
		if (streams.length > 0) {
			String[] urls = new String[streams.length];
			for (int i = 0; i < streams.length; i++) {
				urls[i] = streams[i].getUrl();
			}
			// The previous stream is stopped before the new handle replaces it. When there are no
			// streams, the old handle is left untouched and -1 is returned.
			if (streamerHandleCurrent > 0) {
				streamerProxy.StreamStop(streamerHandleCurrent);
			}
			streamerHandleCurrent = streamerProxy.StreamPlay(urls, msecStartPos);
			if (streamerHandleCurrent > 0) {
				// connecting
				return 110;
			}
		}
		return -1;
	}

	public String[] info() {
		return streamerProxy.info();
	}
	
	/**
	 * Writes duration, position and effective buffered length into the shared StreamInfo and
	 * returns that same object. The position is the live player position while playing, otherwise
	 * the saved one, and 0 when the duration is not positive.
	 */
	public synchronized StreamInfo getStreamInfo() {
		Log.i(TAG, "getStreamInfo");
		if (mediaPlayerCurrent != null && mCacheFile != null && mStreamInfo != null) {
			mStreamInfo.setLength(mCacheFile.duration);
			int pos = 0;
			if (mCacheFile.duration > 0) {
				pos = mCacheFile.position;
				try {
					if (mediaPlayerCurrent.isPlaying()) pos = mediaPlayerCurrent.getCurrentPosition();
				} catch (IllegalStateException ex) {
					Log.e(TAG, "getCurrentPosition error", ex);
				}
			}
			mStreamInfo.setPos(pos);
			mStreamInfo.setBufferedLength(mCacheFile.getEffectiveBufferedLength());
			return mStreamInfo;
		} else {
			return null;
		}
	}
	
	public byte[][] getStreamMetadata() {
		return streamerProxy.getStreamMetadata();
	}
	
	public void setVolume(float leftVolume, float rightVolume) {
		synchronized(this) {
			if (mediaPlayerCurrent != null) mediaPlayerCurrent.setVolume(leftVolume, rightVolume);
		}
	}
	
	public String[] getBuildConfiguration() {
		return streamerProxy.UIEStreamerBuildConfiguration();
	}
	
	public void setOnErrorListener(UIEMediaPlayerListener runnable) {
		StateMachineOnErrorListener = runnable;
	}
	
	public void setOnPreparedListener(UIEMediaPlayerListener runnable) {
		StateMachineOnPrepairedListener = runnable;
	}

	public void setOnCompletionListener(UIEMediaPlayerListener runnable) {
		StateMachineOnCompletionListener = runnable;
	}
	
	public void setOnBufferingCompletionListener(UIEMediaPlayerListener runnable) {
		StateMachineOnBufferingCompletionListener = runnable;
	}
	
	/**
	 * The handle is cleared only if it is the current one. Any existing player is reset and
	 * released either way, but listeners run only for the current handle. The error listener takes
	 * precedence whenever it is set, whatever errorCode is; the completion listener runs only when
	 * no error listener is set.
	 */
	public void onUIEStreamerStopped(int handle, int errorCode) {
		Log.d(TAG, "onUIEStreamerStopped ThreadID=" + Thread.currentThread().getId() + 
				", errorCode = " + String.valueOf(errorCode));
		Log.d(TAG, "handle=" + handle);
		Log.d(TAG, "streamerHandleCurrent=" + streamerHandleCurrent);
		boolean fCurrent = false;
		synchronized(this) {
			if (handle == streamerHandleCurrent) {
				streamerHandleCurrent = 0;
				fCurrent = true;
			}
			if (mediaPlayerCurrent != null) {
				try {
					mediaPlayerCurrent.reset();
				} catch (IllegalStateException e) {
				}
				releaseMediaPlayer();
			}
		}
		// Listeners are called after the lock is released.
		if (fCurrent && StateMachineOnErrorListener != null) {
			Log.d(TAG, "calling StateMachineOnErrorListener");
			StateMachineOnErrorListener.run();
		} else if (fCurrent && StateMachineOnCompletionListener != null) {
			Log.d(TAG, "calling StateMachineonCompletionListener");
			StateMachineOnCompletionListener.run();			
		}
	}
	
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared ThreadID=" + Thread.currentThread().getId());
		boolean fCurrent = false;
		int newstate = 100;
		synchronized(this) {
			if (handleHash.containsKey(mp)) {
				// Only a player whose recorded handle matches the current streamer handle is
				// started; one whose handle no longer matches is left neither started nor
				// released.
				if (streamerHandleCurrent == handleHash.get(mp).intValue()) {
					if (mCacheFile != null) {
						mCacheFile.duration = mp.getDuration();
						// if MediaPlayer fails to get the duration, release it and
						// run the prepare again
						if (mCacheFile.duration == 0) {
							mp.release();
							handleHash.remove(mp);
							if (mediaPlayerCurrent == mp) mediaPlayerCurrent=null; 
							// Retries the same url with seeking and the saved position, at most 5
							// times (count 0 to 4). prepareUrl replaces mediaPlayerCurrent and the
							// CacheFile, and the count is raised after the call.
							if (mCacheFile.url != null && prepareUrlRetryCount < PREPARE_URL_RETRY_COUNT_MAX){
								Log.d(TAG, "media player failed to detect the content duration,"+
									"  media player is being reset!" );
								prepareUrl(mCacheFile.url, streamerHandleCurrent, true, mCacheFile.position, fHLS);
								prepareUrlRetryCount++;
							} else {
								streamerProxy.StreamStop(streamerHandleCurrent);
								prepareUrlRetryCount=0;
								if (StateMachineOnErrorListener != null) {
									StateMachineOnErrorListener.run();
								}
							}
							return;
						}
						prepareUrlRetryCount=0;
						mp.start();
						fCurrent = true;
						// A directly played URL is treated as fully buffered, so
						// isWithinBufferedRange accepts any position up to the duration.
						if (mCacheFile.fDirectUrlPlaying) {
							mCacheFile.bufferedLength = mCacheFile.duration;
							mCacheFile.fCacheCompleted = true;
						}
						if (mCacheFile.position > 0) {
							boolean fWaitBuffering = true;
							// Restores a saved start position. A positive result such as 700
							// (buffering) or 100 replaces the default state, while 0 or -1 keeps
							// 100.
							int state = seek(mCacheFile.position, fWaitBuffering);
							if (state > 0) newstate = state;
						}
					} else {
						mp.start();
						fCurrent = true;
					}
				}
			} else {
				// Players not in handleHash were already replaced, so they are released here.
				mp.release();
				if (mp == mediaPlayerCurrent) mediaPlayerCurrent = null;
			}
			if (!fCurrent) return;
		}
		streamerProxy.notifyPrepared(streamerHandleCurrent);
		if (StateMachineOnPrepairedListener != null) {
			StateMachineOnPrepairedListener.run(newstate);
		}
	}

	/**
	 * Every completed player is released and its streamer handle stopped, but the completion
	 * listener runs only if that handle was current.
	 */
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion ThreadID=" + Thread.currentThread().getId());
		boolean fCurrent = false;
		synchronized(this) {
			mp.release();
			mCacheFile = null;
			if (mp == mediaPlayerCurrent) mediaPlayerCurrent = null; 
			if (handleHash.containsKey(mp)) {
				int handle = handleHash.get(mp);
				handleHash.remove(mp);
				streamerProxy.StreamStop(handle);
				if (handle == streamerHandleCurrent) {
					streamerHandleCurrent = 0;
					fCurrent = true;
				}					
			}
		}
		if (fCurrent && StateMachineOnCompletionListener != null) {
			StateMachineOnCompletionListener.run();
		}
	}

	/**
	 * Mirrors onCompletion but notifies the error listener. Returning true tells MediaPlayer the
	 * error was handled, so its completion callback is not raised for it.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError what=" + String.valueOf(what) +
			" Extra=" + String.valueOf(extra));

		Log.d(TAG, "ThreadID=" + Thread.currentThread().getId());
		boolean fCurrent = false;
		synchronized(this) {
			try {
				mp.reset();
			}
			catch (IllegalStateException e) { };
				
			mp.release();
			mCacheFile = null;

			if (mp == mediaPlayerCurrent) mediaPlayerCurrent = null; 
			if (handleHash.containsKey(mp)) {
				int handle = handleHash.get(mp);
				handleHash.remove(mp);
				streamerProxy.StreamStop(handle);
				if (handle == streamerHandleCurrent) {
					streamerHandleCurrent = 0;
					fCurrent = true;
				}					
			}
		}
		if (fCurrent && StateMachineOnErrorListener != null) StateMachineOnErrorListener.run();
		return true;
	}
	
	/**
	 * Playback bookkeeping for the current player. Times are in milliseconds as used with
	 * MediaPlayer, and state holds the codes returned by pause, seek and play.
	 */
	private class CacheFile {
		boolean fDirectUrlPlaying = false; 
		int duration = 0;
		int bufferedLength = 0;
		int position = 0;
		int state = 0;
		boolean fCacheCompleted = false;
		// url used to run the prepare again after a failed prepare
		String url = null;
		
		synchronized void setBufferedLength(int permil) {
			// permil is thousandths of the duration: duration 200000 and permil 500 give
			// bufferedLength 100000. Only 1000 marks the cache as complete.
			bufferedLength = (int) (duration * (permil / 1000.0));
			fCacheCompleted = (permil == 1000);
			// Resumes a playback that seek or play left waiting in state 700 once its position
			// falls inside the safe range. The buffering-completion listener is called directly,
			// so it must be set before this point.
			if (state == 700 && isWithinBufferedRange(position) && mediaPlayerCurrent != null) {
				if (mStreamInfo != null) {
					Log.d(TAG, "resume playback");
					mediaPlayerCurrent.setOnSeekCompleteListener(new OnSeekCompleteListener() {
						public void onSeekComplete(MediaPlayer mp) {
							synchronized(mInstance) {
								if (mediaPlayerCurrent != null && mediaPlayerCurrent == mp) {
									mp.setOnSeekCompleteListener(null);
									try {
										mp.start();
									} catch (IllegalStateException e) {
									}
								}
							}
						}
					});
					mediaPlayerCurrent.seekTo(position);
					state = 100;
					StateMachineOnBufferingCompletionListener.run();
				}				
			}
		}
		
		boolean isWithinBufferedRange(int pos) {
			int length = getEffectiveBufferedLength();
			// Positions at or below the effective length count as buffered; for example 85000
			// qualifies against an effective length of 85000.
			return (pos <= length);    
		}
		
		/**
		 * Returns the full duration once caching is complete. Otherwise it subtracts a margin of
		 * the larger of 15000 and duration/50: duration 200000 gives margin 15000 and
		 * bufferedLength 100000 gives 85000.
		 */
		synchronized int getEffectiveBufferedLength() {
			if (fCacheCompleted) {
				return duration;
			} else {
				// keeps a safety margin behind the buffered length
				final int margin = Math.max(15000, duration / 50);
				try {
					if (mediaPlayerCurrent != null && mediaPlayerCurrent.isPlaying()) {
						// While playing, this also overwrites the saved position with the live one
						// and never returns less than it.
						position = mediaPlayerCurrent.getCurrentPosition();
						return Math.max(position, bufferedLength - margin);
					}
				} catch (IllegalStateException e) {
				}

				return Math.max(0, bufferedLength - margin);
			}
		}
	}
}
