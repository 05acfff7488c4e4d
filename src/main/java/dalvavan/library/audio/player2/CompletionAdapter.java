package dalvavan.library.audio.player2;

import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer completion to a CompletionListener as onCompletion. A foreign MediaPlayer gets
 * a fresh wrapper.
 */
class CompletionAdapter implements MediaPlayer.OnCompletionListener {
    final AudioPlayer.CompletionListener listener;
    final AndroidMediaPlayer player;

    CompletionAdapter(AndroidMediaPlayer player, AudioPlayer.CompletionListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == this.player.mediaPlayer) {
            this.listener.onCompletion(this.player);
        } else {
            this.listener.onCompletion(new AndroidMediaPlayer(mp));
        }
    }
}
