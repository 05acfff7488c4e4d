/*
 * Installed as the streamer's prepare listener: it switches to the reported state (100 when none
 * is given), sets reason 100 (end of stream) when that state is STOP (300) and 0 otherwise, then
 * reports the change.
 */
package dalvavan.library.audio;

import dalvavan.library.audio.adts.AudioLogger;

class PreparedListener extends StreamListener {
  final AudioLibraryStateMachine owner;

  PreparedListener(AudioLibraryStateMachine owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onEvent() {
    onEventWithCode(100);
  }

  @Override
  public void onEventWithCode(int newstate) {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "onPreparedListener with newstate=" + newstate);
    owner.setState(newstate);
    if (newstate == 300) {
      owner.playbackState = 100;
    } else {
      owner.playbackState = 0;
    }
    owner.notifyStateChange();
  }
}
