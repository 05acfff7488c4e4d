/*
 * Base of the state objects: each instance has a fixed code and name, and its default operations
 * delegate to one Streamer shared through a static field. init builds a single table from codes to
 * states, which AudioLibraryStateMachine reads through forCode; subclasses override operations to
 * refuse them (-1) or to keep their state. Operations return the code of the state to move to, or
 * a negative value on failure. The current request and the code saved by disable are static, so
 * every state sees the same values.
 */
package dalvavan.library.audio;

import android.util.SparseArray;

import dalvavan.library.audio.adts.AudioLogger;

/**
 * Superclass for different states.
 * A state corresponds to an integer constant
 * and has a name. Each state allows different
 * types of operations.
 */
public abstract class AudioState implements StateOperations {
  /** Known states by code. */
  private static SparseArray<AudioState> states;

  /** Code identifying this state. */
  protected final int code;

  /** Name of this state. */
  protected final String name;

  /** Streamer backing this state. */
  protected static Streamer streamer;

  /** Active Request. */
  protected static StreamInfo currentRequest;

  /** The last state before disabling audio. */
  protected static int lastState;

  public AudioState(int stateCode, String stateName) {
    this.code = stateCode;
    this.name = stateName;
  }

  /**
   * Initializes the state table.
   */
  public static void init(Streamer streamer) {
    // The table is created once; later calls replace all eight entries and reset the shared
    // request and saved code.
    if (states == null) {
      states = new SparseArray<AudioState>();
    }
    states.put(100, new PlayState());
    states.put(200, new PauseState());
    states.put(300, new StopState());
    states.put(400, new ReadyState());
    states.put(110, new InitializingState());
    states.put(500, new DisabledState());
    states.put(700, new BufferingState());
    states.put(800, new RetryingState());

    AudioState.streamer = streamer;
    lastState = 0;
    currentRequest = null;
  }

  /**
   * ReconnectTask calls this with the last polled position as mode. The streamer's result is
   * returned as is, or -1 when no request is set.
   */
  public synchronized int playCurrent(int mode) {
    StreamInfo streamInfo = currentRequest;
    if (streamInfo == null) {
      return -1;
    }
    return streamer.play(streamInfo, mode);
  }

  public final String getName() {
    return this.name;
  }

  public final int getPlaybackState() {
    return fillInfo(null);
  }

  /**
   * Returns the streamer's result unchanged; pauseOrStop falls back to stop when it is negative.
   */
  public synchronized int pausePlayer() {
    int resid = streamer.pause();
    AudioLogger.instance.debug("AudioLibrary", "mediaplayer.pause return " + resid);
    return resid;
  }

  public final void clearCurrentRequest() {
    currentRequest = null;
  }

  /**
   * Always asks for STOP (300), whatever the streamer did.
   */
  public synchronized int stopPlayer() {
    streamer.stopCurrent();
    return 300;
  }

  public synchronized int getCode() {
    return this.code;
  }

  public static AudioState forCode(int code) {
    return states.get(Integer.valueOf(code));
  }

  public final int fillInfo(StreamInfo info) {
    if (info != null) {
      streamer.fillPlayInfo(info);
      info.setStatusCode(code);
    }
    return code;
  }

  /**
   * Only a positive result makes the request current. For example, a streamer result of 0 in PAUSE
   * yields 200, so the machine stays in PAUSE.
   */
  public synchronized int play(StreamInfo request, int mode) {
    if (request == null) {
      request = currentRequest;
    }

    if (request != null) {
      int resid = streamer.play(request, mode);
      AudioLogger.instance.debug("AudioLibrary", "mediaPlayer.play returns " + resid);
      if (resid > 0) {
        currentRequest = request;
      }
      if (resid == 0) {
        resid = code;
      }
      return resid;
    } else {
      return -1;
    }
  }

  public synchronized int seek(int pos, boolean force) {
    int resid = streamer.seek(pos, force);
    AudioLogger.instance.debug("AudioLibrary", "mediaplayer.seek return " + resid);
    if (resid == 0) {
      resid = code;
    }
    return resid;
  }

  public synchronized int disable() {
    if ((this.code == 100) || (this.code == 200)) {
      if (streamer.pause() == -1) {
        streamer.stopCurrent();
      }
      lastState = this.code;
    } else {
      streamer.stopCurrent();
      lastState = 300;
    }
    return 500;
  }

  public synchronized byte[][] getMetadata(String[] tags) {
    return streamer.fetchMetadata(tags);
  }

  public synchronized void setVolume(float leftVolume, float rightVolume) {
    streamer.setVolume(leftVolume, rightVolume);
  }
}
