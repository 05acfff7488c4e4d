/*
 * Central state machine for a streaming player. Public calls (play, pause, stop, seek, enable and
 * disable) run under this object's monitor: each asks the current AudioState for a result code,
 * switches to the state with that code through setState, and reports to AudioLibraryImpl after
 * leaving the monitor. The receivers, the focus listener and the streamer listeners built in the
 * constructor change state and playbackState directly, and each reason code records why playback
 * paused or stopped. The inner PositionTracker sees every state change; it polls the position in
 * PLAY and schedules a reconnect in RETRYING.
 */
package dalvavan.library.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.adts.TextEscaper;

/**
 * StateMachine for an audio library operations.
 */
public class AudioLibraryStateMachine implements StateOperations, AudioLibraryControl {
  /** Current state of audio. */
  AudioState state;

  /**
   * Monitor held by the focus listener and by the noisy and phone receivers around their handlers;
   * the public methods synchronize on this instance instead.
   */
  Object stateLock = new Object();

  /**
   * Held by stop and disableAudio. ErrorListener only tries this lock, so an error reported while
   * another thread holds it is ignored.
   */
  ReentrantLock lock = new ReentrantLock();

  /** Reason code reported together with state changes. */
  int playbackState;

  /** Streamer being used. */
  private Streamer streamer;

  /** Library notified about state changes. */
  private AudioLibraryImpl audioLibrary;

  AudioManager audioManager;

  AudioManager.OnAudioFocusChangeListener focusListener;

  private BroadcastReceiver phoneReceiver;

  private BroadcastReceiver noisyReceiver;

  /**
   * Bit 1 (default 1) tells PhoneStateReceiver to pause during a call and resume afterwards; when
   * it is clear, the receiver stops playback and never resumes it.
   */
  int resumeFlags;

  /**
   * True after startPlayback registers noisyReceiver; stop unregisters the receiver only while
   * this is set, then clears it.
   */
  private boolean receiverRegistered;

  private final PositionTracker positionTracker = new PositionTracker();

  // Context used to register and unregister the receivers.
  private Context context;

  /**
   * Keeps the last polled position and duration and owns both timers; handleState sees every state
   * code before the state object is looked up.
   */
  class PositionTracker {
    final AudioLibraryStateMachine machine = AudioLibraryStateMachine.this;

    private Timer positionTimer = null;
    Timer reconnectTimer = null;

    /**
     * PositionPollTask copies these values in PLAY. They are zeroed whenever polling stops or
     * restarts but kept while RETRYING, so the reconnect and getPlaybackInfo can use them.
     */
    int position = 0;
    int duration = 0;

    private PositionTracker() {}

    private void startPolling() {
      // Cancels any earlier poll timer and any pending reconnect and zeroes the values, so
      // re-entering PLAY never leaves two poll timers running.
      stopPolling();
      positionTimer = new Timer();
      // The first poll comes after 500 ms, then one every 500 ms.
      positionTimer.scheduleAtFixedRate(new PositionPollTask(this), 500, 500);
    }

    private void stopPolling() {
      position = 0;
      duration = 0;
      if (positionTimer != null) {
        positionTimer.cancel();
        positionTimer = null;
      }
      if (reconnectTimer != null) {
        reconnectTimer.cancel();
        reconnectTimer = null;
      }
    }

    public int getPosition() {
      return position;
    }

    public int getDuration() {
      return duration;
    }

    /**
     * Runs on each setState. Code 100 (PLAY) starts polling, 300 (STOP) stops polling and any
     * reconnect, and 800 (RETRYING) schedules one ReconnectTask after 3000 ms; other codes leave
     * the timers alone, and the code is returned unchanged.
     */
    public synchronized int handleState(int newState) {
      switch (newState) {
        case 100:
          startPolling();
          break;
        case 300:
          stopPolling();
          break;
        case 800:
          AudioLogger.instance.debug("AudioLibraryStateChecker",
              "error detected. try to reconnect with pos=" + position);
          reconnectTimer = new Timer();
          reconnectTimer.schedule(new ReconnectTask(this), 3000);
          break;
        default:
          break;
      }

      return newState;
    }
  };

  /**
   * Constructor.
   *
   * @param context context used to register the receivers
   * @param audioLibrary audio library
   */
  public AudioLibraryStateMachine(Context context, AudioLibraryImpl audioLibrary) {
    this.streamer = Streamer.getInstance(context);
    this.audioLibrary = audioLibrary;
    playbackState = 0;
    resumeFlags = 1;
    receiverRegistered = false;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    this.focusListener = new AudioFocusListener(this);
    this.phoneReceiver = new PhoneStateReceiver(this);
    this.noisyReceiver = new NoisyReceiver(this);
    this.context = context;

    // Fills the shared state table and streamer; setState looks states up in that table, so this
    // call must come before it.
    AudioState.init(streamer);
    setState(400);

    // register a listener for a phone call.
    context.registerReceiver(phoneReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

    // set listeners for notifications from the streamer.
    streamer.setErrorListener(new ErrorListener(this));
    streamer.setPrepareListener(new PreparedListener(this));
    streamer.setCompletionListener(new CompletionListener(this));
    streamer.setSeekListener(new BufferingCompletionListener(this));
    streamer.setBufferingListener(new BufferingInitiationListener(this));

    notifyStateChange();
  }

  /**
   * PLAY (100), initializing (110), BUFFERING (700) and RETRYING (800) count as active; PAUSE,
   * STOP, READY and DISABLED do not.
   */
  final boolean isActive() {
    int state = getState();
    return ((state == 100) || (state == 110)
        || (state == 700) || (state == 800));
  }

  /**
   * After this, resuming through startPlayback(null, ...) finds no request and AudioState.play
   * returns -1.
   */
  public void clearRequest() {
    state.clearCurrentRequest();
  }

  /**
   * A null info resumes AudioState's current request. Only a positive code changes state, clears
   * the reason, requests focus and registers noisyReceiver; a zero or negative code is returned
   * with nothing else done.
   */
  final int startPlayback(StreamInfo info, int mode) {
    int code = state.play(info, mode);
    if (code > 0) {
      setState(code);
      playbackState = 0;

      // try to get audio focus 10 times
      for (int i = 0; i < 10; i++) {
        // Up to ten requests 100 ms apart, so this can block the caller for about a second;
        // playback goes on even if focus is never granted.
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          AudioLogger.instance.debug("AudioLibraryStateMachine", "AudioFocus is granted at " + i);
          break;
        }
        // An interrupt during the wait is caught, and the loop goes on to the next attempt.
        try {
          Thread.sleep(100);
        } catch (final InterruptedException e) {
          // no need to do anything
        }
      }

      final IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
      context.registerReceiver(noisyReceiver, filter);
      receiverRegistered = true;
    }
    return code;
  }

  /**
   * Returns the pause code or, when pause fails with a negative code, the stop code; callers treat
   * 200 as paused and 300 as stopped. The flag goes to both calls, so true first records a
   * user-action reason (201 or 101).
   */
  final int pauseOrStop(boolean flag) {
    int code = pause(flag);
    if (code < 0) {
      AudioLogger.instance.info(
          "AudioLibraryStateMachine", "failed to pause the stream. trying to stop the stream");
      code = stop(flag);
    }
    return code;
  }

  public int getResumeFlags() {
    return resumeFlags;
  }

  /**
   * Reads the current state's code under the streamer monitor, without filling any StreamInfo.
   */
  public int getState() {
    return getPlaybackInfo((StreamInfo) null);
  }

  /**
   * Notify completion event of the player.
   */
  void notifyCompletion() {
    audioLibrary.notifyOnCompletion();
  }

  void notifyStateChange() {
    audioLibrary.notifyStateChange(state.getPlaybackState(), playbackState);
  }

  /**
   * Uses the same pause-or-stop as the other interruption handlers and records 106 or 206; any
   * other outcome clears the reason to 0. Nothing happens when playback is not active.
   */
  void onInterruption() {
    if (isActive()) {
      // pause the player, or stop it if pausing fails.
      int tempAudioManagerState = pauseOrStop(false);
      switch (tempAudioManagerState) {
        case 300: {
          playbackState = 106;
          break;
        }
        case 200: {
          playbackState = 206;
          break;
        }
        default: {
          playbackState = 0;
        }
      }
    }
  }

  /**
   * info must be non-null, since its stream URL is checked first. A URL rejected by
   * TextEscaper.isValid sets reason 107 (ERROR) and returns -2, with no state change or
   * notification.
   */
  public int play(StreamInfo info, int mode) {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "play() on " + state.getName());

    int code;

    synchronized (this) {
      // Reject the request if its stream data does not pass validation.
      if (!(TextEscaper.isValid(info.getStreamData().getUrl()))) {
        playbackState = 107;
        return -2;
      }

      code = startPlayback(info, mode);
    }

    // Listeners are notified only after the monitor is released.
    if (code > 0) {
      notifyStateChange();
    }

    return code;
  }

  // Build configuration flags
  public String[] getBuildConfiguration() {
    return streamer.UIEStreamerBuildConfiguration();
  }

  /**
   * Focus is abandoned and noisyReceiver unregistered whatever stopPlayer returns; in READY, for
   * example, stopPlayer returns 400 and the machine simply re-enters READY.
   */
  public int stop(boolean flag) {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "stop() on " + state.getName());

    int code;
    synchronized (this) {
      lock.lock();
      try {
        code = state.stopPlayer();
        if (code > 0) {
          setState(code);

          // true records 101 (USER_ACTION); false leaves the reason for the caller to set.
          if (flag) {
            playbackState = 101;
          }
        }
      } finally {
        lock.unlock();
      }

      if (audioManager != null) {
        audioManager.abandonAudioFocus(focusListener);
      }

      if (receiverRegistered) {
        context.unregisterReceiver(noisyReceiver);
        receiverRegistered = false;
      }

      AudioLogger.instance.debug(
          "AudioLibraryStateMachine", "AL now abandon audio focus");
    }

    if (code > 0) {
      notifyStateChange();
    }

    return code;
  }

  public int pause(boolean forceChangeState) {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "pause() on " + state.getName());

    int code;
    synchronized (this) {
      code = state.pausePlayer();

      if (code > 0) {
        setState(code);
        // 201 maps to USER_ACTION.
        if (forceChangeState) {
          playbackState = 201;
        }
      }
    }

    if (code > 0) {
      notifyStateChange();
    }

    return code;
  }

  public int seek(int pos, boolean force) {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "seek() on " + state.getName());

    int newState;
    synchronized (this) {
      // Most states return the new code, and the base turns a streamer result of 0 into its own
      // code; READY, STOP and RETRYING return -1.
      newState = state.seek(pos, force);

      // The seek stopped the playback; report it as completed.
      if (newState == 300) {
        // Reason 100 maps to EOF, and the completion callback runs before the switch to STOP.
        playbackState = 100;
        notifyCompletion();
      }

      if (newState > 0) {
        setState(newState);
      }
    }

    if (newState > 0) {
      notifyStateChange();
    }

    return newState;
  }

  public int enableAudio() {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "enableAudio() on " + state.getName());

    int newState;
    synchronized (this) {
      // DISABLED's getCode gives the state saved by disableAudio (a saved PLAY is replayed first);
      // any other state gives its own code, so the machine stays where it is.
      newState = state.getCode();
      if (newState > 0) {
        setState(newState);
      }
    }

    if (newState > 0) {
      notifyStateChange();
    }

    return newState;
  }

  public int disableAudio() {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "disableAudio() on " + state.getName());

    int newState = 0;
    synchronized (this) {
      lock.lock();
      try {
        // The base disable pauses PLAY or PAUSE, stopping the streamer if pause returns -1, and
        // saves that code; any other state is stopped and saves 300. It always returns 500.
        newState = state.disable();
        if (newState > 0) {
          setState(newState);
        }
      } finally {
        lock.unlock();
      }
    }

    if (newState > 0) {
      notifyStateChange();
    }

    return newState;
  }

  public void setResumeFlags(int flags) {
    resumeFlags = flags;
  }

  /**
   * Runs without this monitor; the focus listener uses it to duck to 0.1 and to restore 1.0.
   */
  public void setVolume(float leftVolume, float rightVolume) {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "setVolume() on " + state.getName());
    state.setVolume(leftVolume, rightVolume);
  }

  /**
   * With a null info only the state code is returned. Otherwise the reason is written first (205,
   * for example, becomes INTERRUPTED, 3), then the state fills in the rest.
   */
  public int getPlaybackInfo(StreamInfo info) {
    synchronized (streamer) {
      if (info != null) {
        // Map internal playbackState code to a StopReason.
        info.setReason(StopReason.fromCode(playbackState).getCode());
        if (state.getPlaybackState() == 800) {
          AudioLogger.instance.debug(
              "AudioLibraryStateMachine", "return previous info during retry");

          // In RETRYING the streamer's position and length are replaced by the last polled values,
          // which PositionTracker keeps while retrying.
          int resid = state.fillInfo(info);
          info.setPosition(positionTracker.getPosition());
          info.setLength(positionTracker.getDuration());
          return resid;
        }
      }

      return state.fillInfo(info);
    }
  }

  void setState(int stateCode) {
    // handleState starts or stops the timers before the new state is installed. Only codes
    // registered by AudioState.init have a state, and SparseArray.get gives null for any other
    // code.
    stateCode = positionTracker.handleState(stateCode);
    state = AudioState.forCode(stateCode);
    AudioLogger.instance.debug("AudioLibraryStateMachine", "state -> " + state.getName());
  }

  public byte[][] getMetadata(String[] tags) {
    return state.getMetadata(tags);
  }

  // Reason why playback was stopped.
  private enum StopReason {
    NONE(0),

    // Reached end of file.
    EOF(1),

    // User initiated action.
    // e.g. calling stop(), pause()
    USER_ACTION(2),

    // External interruption.
    INTERRUPTED(3),

    // Error.
    ERROR(4);

    private int code;

    StopReason(int code) {
      this.code = code;
    }

    public int getCode() {
      return this.code;
    }

    // Convert playbackState code to StopReason.
    public static StopReason fromCode(int code) {
      switch (code) {
        case 0:
          return StopReason.NONE;
        case 100:
          return StopReason.EOF;
        case 101:
        case 201:
          return StopReason.USER_ACTION;
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 202:
        case 203:
        case 204:
        case 205:
        case 206:
          return StopReason.INTERRUPTED;
        case 107:
        case 108:
          return StopReason.ERROR;
        default:
          return StopReason.NONE;
      }
    }
  }
}
