/*
 * Adapts a platform MediaPlayer to the AudioPlayer interface by forwarding each call to it. Many
 * calls catch IllegalStateException, log it and return a neutral value such as 0 or false, so a
 * call in the wrong player state does not throw to the caller. Listeners are wrapped in adapter
 * objects that hand this wrapper, not the raw MediaPlayer, to the listener; the data listener has
 * no MediaPlayer counterpart and is only logged.
 */
package dalvavan.library.audio.player2;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

import dalvavan.library.audio.adts.AudioLogger;

public class AndroidMediaPlayer implements AudioPlayer {
    /**
     * Package-visible so the listener adapters can compare the MediaPlayer a callback reports with
     * this wrapper's own player.
     */
    MediaPlayer mediaPlayer;

    @Override
    public int getCurrentPosition() {
        // In a state where the position cannot be read, this reports 0.
        try {
            return this.mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "getCurrentPosition() failed");
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        // Read only once playback has begun (playing, paused or completed): before it is prepared,
        // MediaPlayer.getDuration() reports an error and moves the player to its Error state.
        if (isPlaying() || getCurrentPosition() > 0) {
            return this.mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        // A state error reads as not playing, which also makes getDuration() fall back to its
        // position check.
        try {
            return this.mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "isPlaying() failed");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void pause() {
        try {
            this.mediaPlayer.pause();
        } catch (IllegalStateException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "pause() failed");
            e.printStackTrace();
        }
    }

    @Override
    public void prepare() {
        // Both failures are only logged, so the caller gets no sign here that preparation failed.
        try {
            this.mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "prepare() failed");
            e.printStackTrace();
        } catch (IOException e2) {
            AudioLogger.instance.error("AndroidMediaPlayer", "prepare() failed");
            e2.printStackTrace();
        }
    }

    @Override
    public void release() {
        // Unlike the calls above, release() and reset() let exceptions from MediaPlayer reach the
        // caller.
        this.mediaPlayer.release();
    }

    @Override
    public void reset() {
        this.mediaPlayer.reset();
    }

    @Override
    public void seekTo(int msec) {
        try {
            this.mediaPlayer.seekTo(msec);
        } catch (IllegalStateException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "seekTo() failed");
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            this.mediaPlayer.start();
        } catch (IllegalStateException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "start() failed");
            e.printStackTrace();
        }
    }

    @Override
    public void prepareAsync() {
        try {
            this.mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "prepareAsync() failed");
            e.printStackTrace();
        }
    }

    /**
     * Creates and owns a new MediaPlayer.
     */
    public AndroidMediaPlayer() {
        this.mediaPlayer = new MediaPlayer();
    }

    /**
     * Wraps an existing player; the adapters use this for a callback from a MediaPlayer other than
     * this.mediaPlayer.
     */
    public AndroidMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        this.mediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setDataSourcePath(String path) throws IllegalStateException, IOException {
        // Bad arguments and security failures are logged and swallowed; IllegalStateException and
        // IOException still reach the caller as declared.
        try {
            this.mediaPlayer.setDataSource(path);
        } catch (IllegalArgumentException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "setDataSource(path) failed.");
            e.printStackTrace();
        } catch (SecurityException e2) {
            AudioLogger.instance.error("AndroidMediaPlayer", "setDataSource(path) failed.");
            e2.printStackTrace();
        }
    }

    @Override
    public void setDataSourceFileDescriptor(FileDescriptor fd, long offset, long length) throws IllegalStateException, IOException {
        try {
            this.mediaPlayer.setDataSource(fd, offset, length);
        } catch (IllegalArgumentException e) {
            AudioLogger.instance.error("AndroidMediaPlayer", "setDataSource(fd, offset, length) failed.");
            e.printStackTrace();
        }
    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        // Each setter replaces the MediaPlayer's single listener of that kind with an adapter
        // holding this wrapper, so callbacks receive the AudioPlayer the listener was registered
        // on.
        this.mediaPlayer.setOnCompletionListener(new CompletionAdapter(this, listener));
    }

    @Override
    public void setOnErrorListener(ErrorListener listener) {
        this.mediaPlayer.setOnErrorListener(new ErrorAdapter(this, listener));
    }

    @Override
    public void setOnInfoListener(InfoListener listener) {
        this.mediaPlayer.setOnInfoListener(new InfoAdapter(this, listener));
    }

    @Override
    public void setOnPreparedListener(PreparedListener listener) {
        this.mediaPlayer.setOnPreparedListener(new PreparedAdapter(this, listener));
    }

    @Override
    public void setOnDataListener(DataListener listener) {
        // The listener is dropped, so no data callbacks are delivered through this player.
        AudioLogger.instance.error("AndroidMediaPlayer", "OnDataExhaustedListener is not supported");
    }

    @Override
    public void setVolume(float left, float right) {
        this.mediaPlayer.setVolume(left, right);
    }

    @Override
    public void setWakeMode(Context context, int wakeMode) {
        this.mediaPlayer.setWakeMode(context, wakeMode);
    }
}
