/*
 * Plays 16-bit PCM through a streaming-mode Android AudioTrack created on demand. configure and
 * configureFromFormat record sample rate and channel count and start a track when none exists,
 * with configureFromFormat also rebuilding it when the format changes. writeData and setVolume
 * return 0 or false while no track exists, and release frees the track so the next configure
 * starts a new one.
 */
package dalvavan.library.audio.player2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;

import dalvavan.library.audio.adts.AudioLogger;

public class AudioTrackPlayer {
	public static interface Callback {
		public void run();
	}

	private AudioTrack audioTrack = null;
	private int sampleRate;
	private int channelCount;

	private Callback startCallback;

	private AudioTrack createAudioTrack(int samplePerSecond, int numChannels) {
		// Any channel count other than 1 is played as stereo.
		int channel = numChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// A rate of 0, the field's default before any configure, falls back to 44100 Hz.
		if (samplePerSecond == 0) {
			samplePerSecond = 44100;
		}

		int bufSize = 3 * AudioTrack.getMinBufferSize(samplePerSecond, channel, AudioFormat.ENCODING_PCM_16BIT);

		AudioLogger.instance.debug("AudioTrackPlayer", "creating AudioTrack sample rate=" + samplePerSecond + " channels=" + numChannels + " bufsize=" + bufSize);

		AudioTrack audioTrack = new AudioTrack(
			AudioManager.STREAM_MUSIC,
			samplePerSecond,
			channel,
			AudioFormat.ENCODING_PCM_16BIT,
			bufSize,
			AudioTrack.MODE_STREAM
		);

		audioTrack.setPlaybackRate(samplePerSecond);

		return audioTrack;
	}

	public void setStartCallback(Callback startCallback) {
		this.startCallback = startCallback;
	}

	/**
	 * An existing track keeps its old format; the stored values only take effect when a track is
	 * created.
	 */
	public boolean configure(int sampleRate, int channelCount) {
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		if (audioTrack == null) {
			return startPlayback();
		}

		return true;
	}

	private boolean startPlayback() {
		try {
			// prepare AudioTrack
			this.audioTrack = createAudioTrack(this.sampleRate, this.channelCount);
			this.audioTrack.play();

			// Runs synchronously after each successful play.
			if (startCallback != null) {
				startCallback.run();
			}

			return true;
		} catch (IllegalStateException e) {
			AudioLogger.instance.debug("AudioTrackPlayer", e.getMessage());
			AudioLogger.instance.debug("AudioTrackPlayer", "media_codec_loop: unexpected error on AudioTrack in the getStreamingData loop");
			return false;
		}
	}

	public boolean configureFromFormat(MediaFormat mediaFormat) {
		int nextSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int nextChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		// Same format with a live track needs no rebuild.
		if (audioTrack != null && this.sampleRate == nextSampleRate && this.channelCount == nextChannelCount) {
			return true;
		}

		release();

		this.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		this.channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		return startPlayback();
	}

	/**
	 * Returns AudioTrack.write's result, the bytes written or a negative error code, or 0 without
	 * a track.
	 */
	public int writeData(byte[] buffer, int offset, int length) {
		if (audioTrack != null) {
			return audioTrack.write(buffer, offset, length);
		} else {
			return 0;
		}
	}

	public boolean release() {
		if (audioTrack != null) {
			AudioLogger.instance.debug("AudioTrackPlayer", "releasing audiotrack");
			// An IllegalStateException from stop, flush or release is swallowed so the field is
			// still cleared.
			try {
				audioTrack.stop();
				audioTrack.flush();
				audioTrack.release();
			} catch (IllegalStateException e) {
			}
			audioTrack = null;
			return true;
		} else {
			return false;
		}
	}

	public boolean setVolume(float left, float right) {
		if (audioTrack != null) {
			// setStereoVolume returns 0 on success.
			return audioTrack.setStereoVolume(left, right) == 0;
		} else {
			return false;
		}
	}
}
