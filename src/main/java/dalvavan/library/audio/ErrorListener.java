/*
 * Handles streamer errors. Unless the machine is already DISABLED or STOP, it moves to STOP, or to
 * RETRYING for reason 108, sets a reason and reports the change. Both handlers only try the
 * machine's lock, so they never wait for stop or disableAudio.
 */
package dalvavan.library.audio;

import dalvavan.library.audio.adts.AudioLogger;

class ErrorListener extends StreamListener {
  final AudioLibraryStateMachine owner;

  ErrorListener(AudioLibraryStateMachine owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onEvent() {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "onErrorListener");
    // tryLock succeeds at once when the lock is free or held by this thread; when another thread
    // holds it, the error is dropped without any change.
    if (owner.lock.tryLock()) {
      try {
        if (owner.state.getPlaybackState() == 500) {
          AudioLogger.instance.debug(
              "AudioLibraryStateMachine", "already disabled. return");
          return;
        }
        if (owner.state.getPlaybackState() == 300) {
          AudioLogger.instance.debug(
              "AudioLibraryStateMachine", "already stopped. return");
          return;
        }

        owner.setState(300);
        owner.playbackState = 107;
        owner.notifyStateChange();
      } finally {
        owner.lock.unlock();
      }
    }
  }

  @Override
  public void onEventWithCode(int stopReason) {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "onErrorListener stopReason=" + stopReason);
    if (owner.lock.tryLock()) {
      try {
        if (owner.state.getPlaybackState() == 500) {
          AudioLogger.instance.debug(
              "AudioLibraryStateMachine", "already disabled. return");
          return;
        }
        if (owner.state.getPlaybackState() == 300) {
          AudioLogger.instance.debug(
              "AudioLibraryStateMachine", "already stopped. return");
          return;
        }

        // RETRYING keeps the polled position and makes PositionTracker schedule a ReconnectTask in
        // 3 s. A 108 during PLAY, for example, later replays the request from the last polled
        // position.
        if (stopReason == 108) {
          owner.setState(800);
          owner.playbackState = stopReason;
        } else {
          owner.setState(300);
          // Keep a reason already set by a user action or a focus loss.
          switch(owner.playbackState) {
            case 101:
            case 102:
            case 103:
              break;
            case 201:
              break;
            default:
              owner.playbackState = stopReason;
          }
        }

        owner.notifyStateChange();
      } finally {
        owner.lock.unlock();
      }
    }
  }
}
