/*
 * Parses the media sequence number as a long and stores its normalized decimal text, so "007" is
 * stored as "7"; a non-numeric value is logged and reported as false.
 */
package dalvavan.library.audio.hls;

import dalvavan.library.audio.adts.AudioLogger;

class MediaSequenceTag extends TagAttributes {
	MediaSequenceTag(String line) {
		super(line);
	}

	@Override
	protected boolean parseAttributes(String line) {
		try {
			long mediaSequence = Long.parseLong(line);
			attributes.put("media_sequence", String.valueOf(mediaSequence));

			return true;
		} catch (NumberFormatException e) {
			AudioLogger.instance.error("HLSTag", "not a number");
			return false;
		}
	}

	@Override
	public String toString() {
		return "EXT_X_MEDIA_SEQUENCE";
	}
}
