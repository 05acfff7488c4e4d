package dalvavan.library.audio.player;

import android.media.AudioManager;
import android.os.PowerManager;

import java.io.IOException;

import dalvavan.library.audio.AudioDeviceQuirks;
import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.hls.HlsMediaCodecPlayer;
import dalvavan.library.audio.player2.AndroidMediaPlayer;
import dalvavan.library.audio.player2.MediaPlayer2;

/**
 * Plays an HLS stream from its playlist URL, with the HLS MediaCodec player when the device
 * supports MediaCodec, otherwise with the platform player.
 */
public class HlsPlayer extends AbstractPlayer {

	public HlsPlayer(PlayerContext request) {
		super(request);
		this.cache = request.getCache();
	}

	@Override
	public boolean prepareUrl(int sourceHandle, final String path) {
		AudioLogger.debug("HlsPlayer", "prepare() handle=" + sourceHandle + " url=" + path);
		synchronized (this) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			MediaPlayer2 mp2 = AudioDeviceQuirks.hasFlag(32L) ? new HlsMediaCodecPlayer(cache) : new AndroidMediaPlayer();
			mp2.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			mp2.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp2.setOnErrorListener(this);
			mp2.setOnPreparedListener(this);
			mp2.setOnCompletionListener(this);
			mp2.setOnInfoListener(this);
			try {
				mp2.setDataSourcePath(path);
				mp2.prepareAsync();
			} catch (IOException | IllegalStateException e) {
				AudioLogger.error("HlsPlayer", "prepare failed");
				mp2.release();
				return false;
			}
			mediaPlayer = mp2;
			return true;
		}
	}

	@Override
	public boolean prepareFileDescriptor(int sourceHandle, int start) {
		AudioLogger.debug("HlsPlayer", "unsupported prepare");
		return false;
	}
}
