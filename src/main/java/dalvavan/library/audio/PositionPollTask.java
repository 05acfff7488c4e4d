/*
 * Timer task run every 500 ms by PositionTracker. Outside PLAY it does nothing; in PLAY it reads
 * position and length into a new StreamInfo through getPlaybackInfo and stores them in the
 * tracker.
 */
package dalvavan.library.audio;

import java.util.TimerTask;

class PositionPollTask extends TimerTask {
  final AudioLibraryStateMachine.PositionTracker tracker;

  PositionPollTask(AudioLibraryStateMachine.PositionTracker tracker) {
    super();
    this.tracker = tracker;
  }

  @Override
  public void run() {
    if (tracker.machine.state.getPlaybackState() != 100) {
      return;
    }

    StreamInfo info = new StreamInfo();
    tracker.machine.getPlaybackInfo(info);
    tracker.position = info.getPosition();
    tracker.duration = info.getLength();
  }
}
