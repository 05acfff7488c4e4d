/*
 * Player contract in the style of Android's MediaPlayer: data-source setters taking a path or a
 * file-descriptor range, setters for the nested listener interfaces, synchronous and asynchronous
 * prepare, and playback control, position, duration and volume calls. Each listener method takes
 * the player as its first argument.
 */
package dalvavan.library.audio.player2;

import android.content.Context;

import java.io.FileDescriptor;
import java.io.IOException;

public interface MediaPlayer2 {

	/**
	 * Marker interface with no methods.
	 */
	public static interface Listener {
	}

	public static interface SeekCompleteListener {
		public void onSeekComplete(MediaPlayer2 mp);
	}

	public static interface CompletionListener {
		public void onCompletion(MediaPlayer2 mp);
	}

	public static interface PreparedListener {
		public void onPrepared(MediaPlayer2 mp);
	}

	public static interface InfoListener {
		/**
		 * Returns true if the info was handled.
		 */
		public boolean onInfo(MediaPlayer2 mp, int what, int extra);
	}

	public static interface DataListener {
		public boolean filter(MediaPlayer2 mp, byte[] buffer);
	}

	public static interface ErrorListener {
		public boolean onError(MediaPlayer2 mp, int what, int extra);
	}

	public void setAudioStreamType(int streamType);
	public void setWakeMode(Context context, int mode);
	public void setDataSourceFileDescriptor(FileDescriptor fd, long offset, long length) throws IllegalStateException, IOException;
	public void setDataSourcePath(String path) throws IllegalStateException, IOException;
	public void setOnCompletionListener(CompletionListener listener);
	public void setOnDataListener(DataListener listener);
	public void setOnErrorListener(ErrorListener listener);
	public void setOnInfoListener(InfoListener listener);
	public void setOnPreparedListener(PreparedListener listener);
	public void prepare();
	public int getCurrentPosition();
	public int getDuration();
	public boolean isPlaying();
	public void pause();
	public void release();
	public void reset();
	public void seekTo(int position);
	public void start();
	public void setVolume(float left, float right);
	public void prepareAsync();
}
