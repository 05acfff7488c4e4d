/*
 * One-shot task run 3 s after the machine enters RETRYING. If the machine has left RETRYING it
 * does nothing; otherwise it replays the current request with the last polled position, and a
 * negative result cancels and clears the reconnect timer.
 */
package dalvavan.library.audio;

import java.util.TimerTask;

import dalvavan.library.audio.adts.AudioLogger;

class ReconnectTask extends TimerTask {
  final AudioLibraryStateMachine.PositionTracker tracker;

  ReconnectTask(AudioLibraryStateMachine.PositionTracker tracker) {
    super();
    this.tracker = tracker;
  }

  @Override
  public void run() {
    if (tracker.machine.state.getPlaybackState() != 800) {
      AudioLogger.instance.debug(
          "AudioLibraryStateChecker", "it's not retrying state");
      return;
    }

    int newState = tracker.machine.state.playCurrent(tracker.position);
    if (newState < 0) {
      if (tracker.reconnectTimer != null) {
        tracker.reconnectTimer.cancel();
        tracker.reconnectTimer = null;
      }
    }
  }
}
