package dalvavan.library.audio.player2;

import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer info events to an InfoListener as onInfo, with what and extra unchanged.
 */
class InfoAdapter implements MediaPlayer.OnInfoListener {
    final AudioPlayer.InfoListener listener;
    final AndroidMediaPlayer player;

    InfoAdapter(AndroidMediaPlayer player, AudioPlayer.InfoListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp == this.player.mediaPlayer) {
            return this.listener.onInfo(this.player, what, extra);
        }
        return this.listener.onInfo(new AndroidMediaPlayer(mp), what, extra);
    }
}
