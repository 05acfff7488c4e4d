/*
 * Plays audio through a native decoder. play starts an AudioPlayerThread that hands the file
 * descriptor to nativeplay. The native side calls notifyPCMFormat to create and start an
 * AudioTrack, then calls putDecodedData for each block of 16-bit samples, which IntelligentTune
 * may process before they are written to the track. The flags fStopped, fPaused and fError are
 * shared by the caller, the player thread and those callbacks. audiotrack_lock guards the track,
 * audiothread_lock wakes paused decoding, and play_lock wakes a waiting play.
 */
package com.dalvavan.localplayback;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * This class provides attach the native library
 *
 */
public final class MediaPlayerNative implements IMediaPlayerControl, IMediaPlayerResponse, IMediaPlayerState {
	private final String TAG = "LocalPlayback";
	private LocalPlayback localplayback;
	/**
	 * Singleton: only the first LocalPlayback passed to getInstance is kept.
	 */
	private static MediaPlayerNative instance = null;

	// object for native_audio_player
	private class AudioPlayerThread extends Thread {
		public AudioPlayerThread() {};

		/**
		 * detachFd hands ownership of the descriptor to the native decoder. nativeplay blocks
		 * until decoding ends, and its result decides whether completion is reported.
		 */
		public void run() {
			Log.d(TAG, "AudioPlayerThread calling nativeplay position=" + mStartPosition);
			int fd = mPfd.detachFd();
			NativePlayStatus = nativeplay(fd, mStartPosition);
	        // A decode that ended because stop was called is recorded as stopped, so LocalPlayback
	        // gets no completion callback for it.
	        if (NativePlayStatus == NATIVE_PLAY_STATUS_COMPLETED && fStopped) {
	            NativePlayStatus = NATIVE_PLAY_STATUS_STOPPED;
	        }

	        // On a natural end, sleeps for the audio still buffered in the track so the tail is
	        // heard before the track is released.
	        if (NativePlayStatus == NATIVE_PLAY_STATUS_COMPLETED) {
				try {
					Thread.sleep(mSecInAudioTrackBuffer);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }

			// The track is released under audiotrack_lock, so stop, pause, resume and
			// putDecodedData never use it half-released.
			synchronized(audiotrack_lock){
				if (audiotrack != null) {
	            	Log.d(TAG, "releasing audiotrack");
					audiotrack.pause();
					audiotrack.flush();
					audiotrack.release();
					audiotrack = null;
				}
			}

	        if (NativePlayStatus == NATIVE_PLAY_STATUS_COMPLETED){
			    // notify onCompletion
	            localplayback.notifyCompletion();
	        }
			else {
				if (NativePlayStatus == NATIVE_PLAY_STATUS_ERROR) {
	                Log.d(TAG, "nativeplay returns ERROR");
	                fError = true;
				}
			}

			// Wakes play if it is still waiting for the track, for example when decoding failed
			// before notifyPCMFormat ran.
			synchronized(play_lock){
				play_lock.notify();
			}

	        Log.d(TAG, "AudioPlayerThread finished");
		}
	};
	private AudioPlayerThread mAudioPlayerThread = null;
	private int asyncSeekTo = 0;

    private IntelligentTune intelligenttune = null;

	// object for AudioTrack
	private static Object audiotrack_lock = new Object();
	private static Object audiothread_lock = new Object();
	private static Object play_lock = new Object();
	private AudioTrack audiotrack = null;
	private boolean fStopped = false;
	private boolean fPaused = false;
	private boolean fError = false;
    private int sampleRate = 0;
	private int channels = 0;
	/**
	 * Milliseconds of audio the track buffer holds, set by notifyPCMFormat and used as the drain
	 * delay after a natural end.
	 */
	private int mSecInAudioTrackBuffer = 0;
	private ParcelFileDescriptor mPfd = null;
	private int mStartPosition;
	// result of the native decode
	private int NativePlayStatus = -1;
    static final int NATIVE_PLAY_STATUS_NONE = -1; /* initialized state */
	static final int NATIVE_PLAY_STATUS_PLAYING = 0;
	static final int NATIVE_PLAY_STATUS_STOPPED = 1;
	static final int NATIVE_PLAY_STATUS_COMPLETED = 2;
    static final int NATIVE_PLAY_STATUS_ERROR = 3;
    private Context context = null;


	private MediaPlayerNative(LocalPlayback localplayback){
		this.localplayback = localplayback;
		this.intelligenttune = IntelligentTune.getInstance();
	}

	public static synchronized MediaPlayerNative getInstance(LocalPlayback localplayback) {
		if(instance==null){
			instance = new MediaPlayerNative(localplayback);
		}
		return instance;
	}

	static {
		// Loads the JNI library when the class loads, before any native method can be called.
		System.loadLibrary("native-audio-jni");
	}

	/*
	 * IMediaPlayerControl:implement
	 */

	@Override
	public synchronized String play(ParcelFileDescriptor pfd, int startposition) {
		Log.d(TAG, "play with MediaPlayerNative");
		// Starting a new source while one is decoding stops the old one first.
		if (NativePlayStatus == NATIVE_PLAY_STATUS_PLAYING) {
			stop();
		}

		// Flags are reset before the thread starts, because the thread and the native callbacks
		// read them right away.
		fStopped = false;
		fPaused = false;
		fError = false;
		mPfd = pfd;
		mStartPosition = startposition;
		NativePlayStatus = NATIVE_PLAY_STATUS_PLAYING;

		mAudioPlayerThread = new AudioPlayerThread();
		mAudioPlayerThread.start();

		// Waits until the thread creates the AudioTrack, play is stopped, paused or fails, or the
		// decode ends, polling every 10 ms in case a notify is missed.
		while (!fStopped && !fPaused && !fError && audiotrack == null && mAudioPlayerThread.isAlive()
				&& NativePlayStatus != NATIVE_PLAY_STATUS_COMPLETED) {
			synchronized(play_lock){
				try {
					play_lock.wait(10); // wait 10 ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// On stop or error, waits until the thread has ended, polling every 100 ms, so its track
		// release is done before play returns.
		if (fStopped || fError ) {
			while (mAudioPlayerThread.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}

		// State 1 is reported only while play is not stopped, paused or failed.
		if (!fStopped && !fPaused && !fError ) {
			localplayback.setState(1);
		}

		if (fError) {
		    Log.d(TAG, "play returns ERROR");
			return "5";
		}
		else {
		    Log.d(TAG, "play returns SUCCESS");
		    return "0";
		}
	}

	@Override
	public synchronized String stop() {
		// The 25 ms sleep runs while holding audiotrack_lock, so putDecodedData cannot write to
		// the paused track during it.
		synchronized(audiotrack_lock){
			if (audiotrack != null) {
				audiotrack.pause();
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {}
		}

		fStopped = true;

		// A paused decoder waits in putDecodedData; the notify wakes it so it sees fStopped and
		// returns false.
		if (fPaused) {
			synchronized(audiothread_lock){
				audiothread_lock.notify();
			}
		}

		// nativestop is only called while a decode is marked as running.
		if (NativePlayStatus == NATIVE_PLAY_STATUS_PLAYING) {
			nativestop();
		}

		if (mAudioPlayerThread != null) {
			if (mAudioPlayerThread.isAlive()) {
				Log.d(TAG, "waiting for AudioPlayerThread to finish");
				try {
					// Waits at most 2 s; state 0 is reported even if the thread is still alive
					// after that.
					mAudioPlayerThread.join(2000); // timeout for 2sec
				} catch (InterruptedException e) {}
			}
		}
		localplayback.setState(0);

		return "0";
	}

	@Override
	public synchronized String pause() {
	    Log.d(TAG, "pause");
		// The flag is set before the track pauses, so the next putDecodedData call blocks rather
		// than writing.
		fPaused = true;
		synchronized(audiotrack_lock){
            if (audiotrack != null)
                audiotrack.pause();
		}

		localplayback.setState(2);
		return "0";
	}

	@Override
	public synchronized String resume() {
		Log.d(TAG, "resume");
		// The flag is cleared before the notify, or the woken decoder would see fPaused and wait
		// again.
		fPaused = false;
		synchronized(audiothread_lock){
			audiothread_lock.notify();
		}
		synchronized(audiotrack_lock){
            if (audiotrack != null)
                audiotrack.play();
		}

		localplayback.setState(1);
		return "0";
	}

	@Override
	public synchronized int getCurrentPosition() {
		// -1 marks no position; with no thread or a negative native result, the last stored seek
		// target is returned.
		int pos = -1;
		if (mAudioPlayerThread != null) {
			pos = nativegetpos();
		}

		if (pos >= 0) {
		    return pos;
		}
		else {
		    return this.asyncSeekTo; // Using asyncSeekTo in case of error
		}
	}

	@Override
	public synchronized String seekTo(int msec) {
	    Log.d(TAG, "MediaPlayerNative seek " + msec);
		boolean retval = false;
		// A successful native seek clears asyncSeekTo; a failed one, or one with no thread yet,
		// keeps msec there so getCurrentPosition reports it.
		if (mAudioPlayerThread != null) {
			retval = nativesetpos(msec);
		}

		if (retval == false) {
		    this.asyncSeekTo = msec; // Using asyncSeekTo in case of error
		}
		else {
		    this.asyncSeekTo = 0;
		}

		return "0";
	}
	@Override
	public synchronized void setAsyncSeekTo(int msec) {
		this.asyncSeekTo = msec;
	}

	// called from native_audio_player_jni
	private boolean putDecodedData(short[] data) {
		synchronized(audiothread_lock){
			while (fPaused == true && fStopped == false) {
				try {
					audiothread_lock.wait(50);// wait 50 ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

        if (fStopped != true) {
            if(intelligenttune.isEnable()){
                intelligenttune.applySoundEffects(data);
            }
            synchronized(audiotrack_lock){
                if(audiotrack!=null)
                    audiotrack.write(data, 0, data.length);
            }
        }

		try{
			Thread.sleep(5);
		}catch(InterruptedException e){}
		return (fStopped ? false : true); // escape decoding loop if fStopped==true
	}

	// called from native_audio_player_jni
	// create AudioTrack object
	private boolean notifyPCMFormat(int samplerate, int channel) {
		Log.d(TAG,"notifyFormat samplerate="+samplerate+" channels="+channel);
		// A channel count of 1 selects mono; any other value selects stereo.
		int channelconfig = (channel == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// A reported rate of 0 is replaced by 44100, both for sizing the buffer and for creating
		// the track.
		int samplerateForMinBufferSize = (samplerate == 0) ? 44100 : samplerate;
		// extend AudioTrack buffer
		int audiobuffersize = AudioTrack.getMinBufferSize(samplerateForMinBufferSize,
		                                                  channelconfig,
		                                                  AudioFormat.ENCODING_PCM_16BIT)
		                                           + 8192 * 4;
		// Divides by 4 bytes per frame. For example, 48000 bytes at 44100 Hz gives 48000 / 4 =
		// 12000 frames, then 12000 * 1000 / 44100 = 272 ms after integer division.
		mSecInAudioTrackBuffer = (audiobuffersize / 4 * 1000) / samplerateForMinBufferSize;

		Log.d(TAG,"creating AudioTrack sample rate="+samplerateForMinBufferSize+" channels="+channel+" bufsize="+audiobuffersize+" msecInBuf="+mSecInAudioTrackBuffer);

		// The track is created and started under the lock, so putDecodedData writes only to a
		// fully built track.
		synchronized(audiotrack_lock){
			audiotrack = new AudioTrack(AudioManager.STREAM_MUSIC,
		                                 samplerateForMinBufferSize,
		                                 channelconfig,
		                                 AudioFormat.ENCODING_PCM_16BIT,
		                                 audiobuffersize,
		                                 AudioTrack.MODE_STREAM);
			audiotrack.play();
		}

		// Wakes play, whose loop ends once audiotrack is no longer null.
		synchronized(play_lock){
			play_lock.notify();
		}

		Log.d(TAG, "notifyPCMFormat is returning " + !fError);
		// Returning false tells the native side to stop decoding when an error has already been
		// flagged.
		return (!fError);
	}
	@Override
	public String getType() {
		return "native";
	}

	/**
	 * nativeplay blocks until the decode ends and returns one of the NATIVE_PLAY_STATUS values;
	 * the other three act on that running decode.
	 */
	public native int nativeplay(int fd, int startposition);
	public native int nativegetpos();
	public native boolean nativesetpos(int msec);
	public native boolean nativestop();

}
