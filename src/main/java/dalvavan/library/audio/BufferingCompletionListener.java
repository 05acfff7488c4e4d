/*
 * Installed as the streamer's seek listener: each event moves the machine to PLAY (100), which
 * restarts position polling, and reports the change.
 */
package dalvavan.library.audio;

import dalvavan.library.audio.adts.AudioLogger;

class BufferingCompletionListener extends StreamListener {
  final AudioLibraryStateMachine owner;

  BufferingCompletionListener(AudioLibraryStateMachine owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onEvent() {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "onBufferingCompletionListener");
    owner.setState(100);
    owner.notifyStateChange();
  }
}
