package dalvavan.library.audio.player2;

import android.media.MediaPlayer;

import dalvavan.library.audio.adts.AudioLogger;

/**
 * Every MediaPlayer error goes to an ErrorListener as onError with code 108. The original what code
 * only reaches the log; extra is passed through.
 */
class ErrorAdapter implements MediaPlayer.OnErrorListener {
    final AudioPlayer.ErrorListener listener;
    final AndroidMediaPlayer player;

    ErrorAdapter(AndroidMediaPlayer player, AudioPlayer.ErrorListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioLogger.instance.error("AndroidMediaPlayer", "MediaPlayer onError what=" + what + " extra=" + extra);
        if (mp == this.player.mediaPlayer) {
            return this.listener.onError(this.player, 108, extra);
        }
        return this.listener.onError(new AndroidMediaPlayer(mp), 108, extra);
    }
}
