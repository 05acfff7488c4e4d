/*
 * Receives the audio-becoming-noisy broadcast, which startPlayback registers and stop unregisters.
 * While playback is active it pauses it, or stops it if pausing fails, under stateLock, and
 * records 205 or 105. The user-action flag first sets 201 or 101, and that reason stays when the
 * result is neither 200 nor 300.
 */
package dalvavan.library.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import dalvavan.library.audio.adts.AudioLogger;

class NoisyReceiver extends BroadcastReceiver {
  final AudioLibraryStateMachine owner;

  NoisyReceiver(AudioLibraryStateMachine owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    synchronized (owner.stateLock) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        // pause the player if it is active
        AudioLogger.instance.info("AudioLibraryStateMachine", "The audio route changed, stop audio streaming if needed");
        if (owner.isActive()) {
          int tempAudioManagerState = owner.pauseOrStop(true);
          switch (tempAudioManagerState) {
            case 300: {
              owner.playbackState = 105;
              break;
            }
            case 200: {
              owner.playbackState = 205;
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
}
