package dalvavan.library.audio.player2;

import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer completion to a PreparedListener as onPrepared. A foreign MediaPlayer gets
 * a fresh wrapper.
 */
class CompletionAdapter implements MediaPlayer.OnCompletionListener {
    final AudioPlayer.PreparedListener listener;
    final AndroidMediaPlayer player;

    CompletionAdapter(AndroidMediaPlayer player, AudioPlayer.PreparedListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == this.player.mediaPlayer) {
            this.listener.onPrepared(this.player);
        } else {
            this.listener.onPrepared(new AndroidMediaPlayer(mp));
        }
    }
}
