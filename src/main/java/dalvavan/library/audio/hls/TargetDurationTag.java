/*
 * Parses the target duration as an int and stores its decimal text; a non-integer value such as
 * 10.5 is logged and reported as false.
 */
package dalvavan.library.audio.hls;

import dalvavan.library.audio.adts.AudioLogger;

class TargetDurationTag extends TagAttributes {
	TargetDurationTag(String line) {
		super(line);
	}

	@Override
	protected boolean parseAttributes(String line) {
		try {
			int duration = Integer.parseInt(line);
			attributes.put("target_duration", String.valueOf(duration));

			return true;
		} catch (NumberFormatException e) {
			AudioLogger.instance.error("HLSTag", "not a number");
			return false;
		}
	}

	@Override
	public String toString() {
		return "EXT_X_TAGETDURATION";
	}
}
