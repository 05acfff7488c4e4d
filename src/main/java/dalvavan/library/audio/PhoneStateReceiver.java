/*
 * Pauses or stops playback when a call rings or is answered and resumes it when the line goes
 * idle, under the machine's stateLock. Bit 1 of resumeFlags chooses pausing (set) or stopping
 * (clear). The outcome is recorded as 204 (paused) or 104 (stopped), and only those codes are
 * resumed on idle.
 */
package dalvavan.library.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import dalvavan.library.audio.adts.AudioLogger;

class PhoneStateReceiver extends BroadcastReceiver {
  final AudioLibraryStateMachine owner;

  PhoneStateReceiver(AudioLibraryStateMachine owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    synchronized (owner.stateLock) {
      if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
        TelephonyManager telephonyService =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int telephonyServiceState = telephonyService.getCallState();
        AudioLogger.instance.debug(
            "AudioLibraryStateMachine", "The phone state changed. state=" + telephonyServiceState);
        int tempAudioManagerState = 0;
        switch (telephonyServiceState) {
          case TelephonyManager.CALL_STATE_IDLE:
            {
              // Resumes through startPlayback(null, -1). For example, playback paused by ringing
              // gets 204, off-hook then changes nothing, and idle replays the request and clears
              // the reason to 0.
              if ((owner.resumeFlags & 1) > 0
                  && (owner.playbackState == 204
                      || (owner.playbackState == 104))) {
                AudioLogger.instance.info("AudioLibraryStateMachine", "phone is off. play stream");
                owner.startPlayback(null, -1);
                owner.playbackState = 0;
              }
              break;
            }
          case TelephonyManager.CALL_STATE_RINGING:
            {
              // Only PLAY (100) is interrupted; buffering, retrying or paused playback is left
              // alone here.
              if (owner.getState() == 100) {
                if ((owner.resumeFlags & 1) == 0) {
                  AudioLogger.instance.info("AudioLibraryStateMachine", "phone is ringing. stop stream");
                  tempAudioManagerState = owner.stop(false);
                } else {
                  AudioLogger.instance.info("AudioLibraryStateMachine",
                      "phone is ringing. pause stream");
                  tempAudioManagerState = owner.pauseOrStop(false);
                }
              }
              break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK:
            {
              if (owner.getState() == 100) {
                if ((owner.resumeFlags & 1) == 0) {
                  AudioLogger.instance.info("AudioLibraryStateMachine", "phone is ringing. stop stream");
                  tempAudioManagerState = owner.stop(false);
                } else {
                  AudioLogger.instance.info("AudioLibraryStateMachine",
                      "phone is ringing. pause stream");
                  tempAudioManagerState = owner.pauseOrStop(false);
                }
              }
              else if (owner.playbackState == 202) {
                  // Playback already paused or stopped by a transient focus loss (202 or 102) is
                  // relabelled as a call interruption, so idle resumes it.
                  owner.playbackState = 204;
              } else if (owner.playbackState == 102) {
                  owner.playbackState = 104;
              }
              break;
            }
        }
        // Maps the pause or stop result to the call reason; any other result, including 0 when no
        // call was made, keeps the reason.
        switch (tempAudioManagerState) {
          case 300: {
            owner.playbackState = 104;
            break;
          }
          case 200: {
            owner.playbackState = 204;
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
