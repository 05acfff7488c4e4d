/*
 * Handles system audio-focus changes for the state machine, holding its stateLock. A permanent or
 * transient focus loss while playback is active pauses it, or stops it if pausing fails, and
 * records why in playbackState. Ducking only lowers the volume. Regaining focus restores full
 * volume, or resumes the current request when an earlier focus loss had paused playback.
 */
package dalvavan.library.audio;

import android.media.AudioManager;

import dalvavan.library.audio.adts.AudioLogger;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
  final AudioLibraryStateMachine owner;

  AudioFocusListener(AudioLibraryStateMachine owner) {
    this.owner = owner;
  }

  @Override
  public void onAudioFocusChange(final int focusChange) {

    synchronized (owner.stateLock) {

      AudioLogger.instance.info(
          "AudioLibraryStateMachine", "OnAudioFocusChangeListener.onAudioFocusChange(" + String.valueOf(focusChange) + ")");

      // Set only when a loss actually paused or stopped active playback; the code that call
      // returns then picks the reason below.
      boolean sendInterruptionEvent = false;
      // true when the focus is lost for good rather than transiently
      boolean focusLost = false;
      int tempAudioManagerState = 0;
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN: {
          if (owner.isActive()) {
            AudioLogger.instance.info(
                "AudioLibraryStateMachine",
                "OnAudioFocusChangeListener.onAudioFocusChange - set volume to 1.0.");
            // Undoes the 0.1 ducking volume.
            owner.setVolume(1.0f, 1.0f);
          } else if ((owner.playbackState == 202)
            || (owner.playbackState == 203)) {
            // paused earlier because of a focus loss
            AudioLogger.instance.info(
                "AudioLibraryStateMachine", "OnAudioFocusChangeListener.onAudioFocusChange - resume playback.");
            // A null request makes AudioState.play reuse its current request, and the reason is
            // cleared afterwards. Playback that a loss stopped (102 or 103) is not resumed here.
            owner.startPlayback(null, -1);
            owner.setVolume(1.0f, 1.0f);
            owner.playbackState = 0;
          }
          break;
        }
        case AudioManager.AUDIOFOCUS_LOSS: {
          // Focus is given up first, whether or not anything was playing.
          owner.audioManager.abandonAudioFocus(owner.focusListener);
          if (owner.isActive()) {
            AudioLogger.instance.info(
                "AudioLibraryStateMachine",
                "OnAudioFocusChangeListener.onAudioFocusChange - audio interruption happened.");
            sendInterruptionEvent = true;
            focusLost = true;
            tempAudioManagerState = owner.pauseOrStop(false);
          } else if ((owner.playbackState == 204)
              || (owner.playbackState == 104)) {
            // already interrupted by a phone call
            return;
          }
          break;
        }
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
          if (owner.isActive()) {
            AudioLogger.instance.info(
                "AudioLibraryStateMachine",
                "OnAudioFocusChangeListener.onAudioFocusChange - audio interruption happened.");
            sendInterruptionEvent = true;
            tempAudioManagerState = owner.pauseOrStop(false);
          } else if ((owner.playbackState == 204)
              || (owner.playbackState == 104)) {
            // already interrupted by a phone call
            return;
          }
          break;
        }
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
          if (owner.isActive()) {
            AudioLogger.instance.info(
                "AudioLibraryStateMachine",
                "OnAudioFocusChangeListener.onAudioFocusChange - set volume to 0.1.");
            owner.setVolume(0.1f, 0.1f);
          }
          break;
        }
      }
      if (sendInterruptionEvent) {
        switch (tempAudioManagerState) {
          // A stop records 103 for a permanent loss and 102 for a transient one, and a pause
          // records 203 or 202. For example, a transient loss whose pause succeeds (200) gives
          // 202, which a later gain resumes.
          case 300: {
            owner.playbackState = focusLost ? 103 : 102;
            break;
          }
          case 200: {
            owner.playbackState = focusLost ? 203 : 202;
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }
}
