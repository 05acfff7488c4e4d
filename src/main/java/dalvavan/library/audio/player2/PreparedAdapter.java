/*
 * Bridges a MediaPlayer prepared event to an AudioPlayer.PreparedListener, passing the
 * AndroidMediaPlayer that registered it.
 */
package dalvavan.library.audio.player2;

import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer prepared to a PreparedListener as onPrepared.
 */
class PreparedAdapter implements MediaPlayer.OnPreparedListener {
    final AudioPlayer.PreparedListener listener;
    final AndroidMediaPlayer player;

    PreparedAdapter(AndroidMediaPlayer player, AudioPlayer.PreparedListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from any other MediaPlayer gets a new wrapper, so the listener never sees the
        // raw MediaPlayer.
        if (mp == this.player.mediaPlayer) {
            this.listener.onPrepared(this.player);
        } else {
            this.listener.onPrepared(new AndroidMediaPlayer(mp));
        }
    }
}
