/*
 * Player for data that keeps growing: when the codec input reaches the end of the extractor's
 * data, it passes on any unread cached bytes, re-prepares the extractor and queues the next sample
 * into the same input buffer, returning the current state so decoding continues; each failure
 * returns ERROR.
 */
package dalvavan.library.audio.player2;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import dalvavan.library.audio.cache.GeneralCache;
import dalvavan.library.audio.adts.AudioLogger;

public class StreamingMediaCodecPlayer extends AbstractPlayer {
	public StreamingMediaCodecPlayer(GeneralCache dataSource) {
		super(dataSource);
	}

	@Override
	protected PlayState resolveEndState(MediaCodec codec, int bufIndex) {
		// Cached bytes beyond those decoded, e.g. 5000 remaining and 4200 decoded leave 800.
		int residualLength = (int)dataSource.getRemaining() - bytesDecoded;
		byte[] residual = null;
		String mimeType = extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME);
		// For audio/mp4a-latm, or with nothing left, residual stays null and null is dispatched.
		if (!mimeType.equals("audio/mp4a-latm") && residualLength > 0) {
			residual = new byte[residualLength];
			dataSource.read(residual, bytesDecoded, residualLength);

			AudioLogger.instance.debug("StreamingMediaCodecPlayer", "residualLength=" + residualLength);
		}
		if (!dispatchData(residual)) {
			AudioLogger.instance.error("StreamingMediaCodecPlayer", "failed to write new data");
			return PlayState.ERROR;
		}

		if (!prepareExtractor(true)) {
			AudioLogger.instance.error("StreamingMediaCodecPlayer", "failed to update MediaExtractor");
			return PlayState.ERROR;
		}

		bytesDecoded = 0;

		ByteBuffer buffer = codec.getInputBuffers()[bufIndex];
		int numSampleBytes = extractor.readSampleData(buffer, 0);
		if (numSampleBytes < 0) {
			AudioLogger.instance.debug("StreamingMediaCodecPlayer", "No more samples to be read");
			return PlayState.ERROR;
		}
		codec.queueInputBuffer(bufIndex, 0, numSampleBytes, positionUs, 0);
		bytesDecoded += numSampleBytes;
		extractor.advance();

		return state;
	}
}
