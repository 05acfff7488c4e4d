/*
 * Parses the playlist version as an int and stores its decimal text, so "3" stores "3" while "v3"
 * is logged and reported as false.
 */
package dalvavan.library.audio.hls;

import dalvavan.library.audio.adts.AudioLogger;

class VersionTag extends TagAttributes {
	VersionTag(String line) {
		super(line);
	}

	@Override
	protected boolean parseAttributes(String line) {
		try {
			int version = Integer.parseInt(line);
			attributes.put("version", String.valueOf(version));

			return true;
		} catch (NumberFormatException e) {
			AudioLogger.instance.error("HLSTag", "not a number");
			return false;
		}
	}

	@Override
	public String toString() {
		return "EXT_X_VERSION";
	}
}
