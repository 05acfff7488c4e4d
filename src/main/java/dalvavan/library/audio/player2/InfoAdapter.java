package dalvavan.library.audio.player2;

import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer info events to an ErrorListener as onError, with what and extra unchanged.
 */
class InfoAdapter implements MediaPlayer.OnInfoListener {
    final AudioPlayer.ErrorListener listener;
    final AndroidMediaPlayer player;

    InfoAdapter(AndroidMediaPlayer player, AudioPlayer.ErrorListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp == this.player.mediaPlayer) {
            return this.listener.onError(this.player, what, extra);
        }
        return this.listener.onError(new AndroidMediaPlayer(mp), what, extra);
    }
}
