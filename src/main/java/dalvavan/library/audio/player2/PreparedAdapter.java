package dalvavan.library.audio.player2;

import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer prepared to a SeekCompleteListener as onSeekComplete.
 */
class PreparedAdapter implements MediaPlayer.OnPreparedListener {
    final AudioPlayer.SeekCompleteListener listener;
    final AndroidMediaPlayer player;

    PreparedAdapter(AndroidMediaPlayer player, AudioPlayer.SeekCompleteListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == this.player.mediaPlayer) {
            this.listener.onSeekComplete(this.player);
        } else {
            this.listener.onSeekComplete(new AndroidMediaPlayer(mp));
        }
    }
}
