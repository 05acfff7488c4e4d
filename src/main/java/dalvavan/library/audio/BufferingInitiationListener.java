/*
 * Installed as the streamer's buffering listener: each event moves the machine to BUFFERING (700),
 * which still counts as active, and reports the change.
 */
package dalvavan.library.audio;

import dalvavan.library.audio.adts.AudioLogger;

class BufferingInitiationListener extends StreamListener {
  final AudioLibraryStateMachine owner;

  BufferingInitiationListener(AudioLibraryStateMachine owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onEvent() {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "onBufferingInitiationListener");
    owner.setState(700);
    owner.notifyStateChange();
  }
}
