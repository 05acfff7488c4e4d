package com.sellevia.android.appmgr;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The host's media extractor (Robolectric's reads no file): whatever the player opens holds the
 * track that {@link #giveTrack} gives. It behaves as a device's extractor does where the player
 * relies on it: after readSampleData the buffer's position is at the given offset and its limit
 * after the sample; the sample time advances with each sample and seekTo moves it; and samples
 * come no faster than they play, as a device's audio output paces its decoder.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor {

	/** an MP3 track of 128 kbit/s */
	private static final int BYTES_PER_SECOND = 16_000;
	private static MediaFormat track;
	private static int trackSize;

	private int position;
	private int lastRead;

	/**
	 * Gives the extractor an MP3 track of the given length, and the host's storage free room for the
	 * player's cache (Robolectric's reports none).
	 */
	public static void giveTrack(int seconds) {
		track = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
		track.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L);
		trackSize = seconds * BYTES_PER_SECOND;
		ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
	}

	@Resetter
	public static void reset() {
		track = null;
	}

	@Implementation
	protected void setDataSource(String path) {
	}

	@Implementation
	protected void setDataSource(FileDescriptor fd) {
	}

	@Implementation
	protected void setDataSource(FileDescriptor fd, long offset, long length) {
	}

	@Implementation
	protected int getTrackCount() {
		return track == null ? 0 : 1;
	}

	@Implementation
	protected MediaFormat getTrackFormat(int index) {
		return track;
	}

	@Implementation
	protected void selectTrack(int index) {
	}

	@Implementation
	protected void unselectTrack(int index) {
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset) {
		if (position >= trackSize) {
			return -1;
		}
		lastRead = Math.min(buffer.capacity() - offset, trackSize - position);
		((Buffer) buffer).clear();
		((Buffer) buffer).position(offset).limit(offset + lastRead);
		try {
			Thread.sleep(lastRead * 1000L / BYTES_PER_SECOND);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return lastRead;
	}

	@Implementation
	protected boolean advance() {
		position += lastRead;
		lastRead = 0;
		return position < trackSize;
	}

	@Implementation
	protected long getSampleTime() {
		return position < trackSize ? position * 1_000_000L / BYTES_PER_SECOND : -1;
	}

	@Implementation
	protected void seekTo(long timeUs, int mode) {
		position = (int) Math.min(trackSize, Math.max(0, timeUs) * BYTES_PER_SECOND / 1_000_000L);
	}

	@Implementation
	protected void release() {
	}
}
