/*
 * Plays audio by pushing chunks into an AudioTrackPlayer on the calling thread until the stream
 * ends, fails or is cancelled. start receives the first chunk already read; later chunks come from
 * Streamer.readStreamData with its second argument false. A PositionRunnable registered as start
 * callback reports the source handle as prepared. cancel only sets a flag checked after each read,
 * so a read in progress is not interrupted.
 */
package dalvavan.library.audio.player;

import java.util.Arrays;

import dalvavan.library.audio.Streamer;
import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.player2.AudioTrackPlayer;

public class AudioTrackLooper implements Looper2 {

	private boolean cancelled = false;
	private PlayerContext request;
	Streamer streamer;

	public AudioTrackLooper(PlayerContext request) {
		this.request = request;
		this.streamer = request.getStreamer();
	}

	@Override
	public void cancel() {
		AudioLogger.instance.debug("AudioTrackLooper", "canceled");
		cancelled = true;
	}

	@Override
	public boolean start(byte[] data) {
		return playWithAudioTrack(request, data, request.getChannelCount(), request.getSampleRate());
	}

	private boolean playWithAudioTrack(final PlayerContext request, byte[] data, int channelCount, int sampleRate) {
		AudioLogger.instance.debug("AudioTrackLooper", "using audiotrack to play sound");
		boolean result = false;
		AudioTrackPlayer audioTrack = new AudioTrackPlayer();
		audioTrack.setStartCallback(new PositionRunnable(this).setSourceHandle(request.getSourceHandle()));
		try {
			audioTrack.configure(sampleRate, channelCount);
			// skip the 44-byte WAV (RIFF) header
			if (data.length > 44 && data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46)
				data = Arrays.copyOfRange(data, 44, data.length);
			while (true) {
				audioTrack.writeData(data, 0, data.length);
				data = streamer.readStreamData(request, false);
				// A null read ends the loop; unless cancel was called, the streamer is told of
				// error 108.
				if (data == null) {
					if (!cancelled) {
						streamer.notifyError(request.getSourceHandle(), 108);
					}
					break;
				} else if (data == null || data.length <= 0) {
					result = true;
					break;
				} else if (cancelled) {
					result = true;
					break;
				}
			}
			AudioLogger.instance.debug("AudioTrackLooper", "exit loop");
			AudioLogger.instance.debug("AudioTrackLooper", "releasing audiotrack");
			audioTrack.release();
			result = true;
		} catch (IllegalStateException e) {
			result = false;
			AudioLogger.instance.debug("AudioTrackLooper", e.getMessage());
			AudioLogger.instance.debug("AudioTrackLooper", "unexpected error in AudioTrack");
		}
		return result;
	}

}
