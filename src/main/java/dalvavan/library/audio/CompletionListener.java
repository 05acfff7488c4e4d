package dalvavan.library.audio;

import dalvavan.library.audio.adts.AudioLogger;

/**
 * Moves to STOP when the stream ends. While DISABLED only the reason is recorded, so enabling
 * again does not leave a stale state.
 */
class CompletionListener extends StreamListener {
  final AudioLibraryStateMachine owner;

  CompletionListener(AudioLibraryStateMachine owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onEvent() {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "onCompletionListener");
    if (owner.state.getPlaybackState() == 500) {
      AudioLogger.instance.debug(
          "AudioLibraryStateMachine", "already disabled. return");
      owner.playbackState = 100;
      return;
    }

    owner.setState(300);
    owner.playbackState = 100;
    owner.notifyStateChange();
  }

  @Override
  public void onEventWithCode(int arg) {
    AudioLogger.instance.debug("AudioLibraryStateMachine", "onCompletionListener, arg=" + arg);
    if (owner.state.getPlaybackState() == 500) {
      AudioLogger.instance.debug(
          "AudioLibraryStateMachine", "already disabled. return");
      owner.playbackState = arg;
      return;
    }
    // Only reason 100, the end of the stream, fires the completion callback; other codes just
    // report the stop. When the callback has started the next item (autopop), that item reports
    // its own state.
    if (arg == 100) {
      StreamInfo ended = AudioState.currentRequest;
      owner.notifyCompletion();
      if (AudioState.currentRequest != ended) {
        return;
      }
    }
    owner.setState(300);
    owner.playbackState = arg;

    owner.notifyStateChange();
  }
}
