/*
 * Parses a key tag's comma-separated NAME=value list into lower-case map keys, ignoring names it
 * does not know.
 */
package dalvavan.library.audio.hls;

import dalvavan.library.audio.adts.AudioLogger;

class KeyTag extends TagAttributes {
	KeyTag(String line) {
		super(line);
	}

	@Override
	protected boolean parseAttributes(String line) {
		try {
			String[] attributesInLine = line.split(",");
			for (String attr: attributesInLine) {
				// Entries with no '=' are skipped, and splitting on every '=' keeps only the text
				// up to a second '='.
				String[] pair = attr.split("=");
				if (pair.length < 2) {
					continue;
				}

				if (pair[0].equals("METHOD")) {
					attributes.put("method", pair[1]);
				} else if (pair[0].equals("URI")) {
					// Quotes are stripped, so URI="k.bin" is stored as k.bin.
					attributes.put("uri", pair[1].replaceAll("\"", ""));
				} else if (pair[0].equals("IV")) {
					// Every 0x is removed, so IV=0x1A2B is stored as 1A2B.
					attributes.put("iv", pair[1].replaceAll("0x", ""));
				} else if (pair[0].equals("KEYFORMAT")) {
					attributes.put("keyformat", pair[1]);
				} else if (pair[0].equals("KEYFORMATVERSIONS")) {
					attributes.put("keyformat_versions", pair[1]);
				}
			}

			return true;
		} catch (NumberFormatException e) {
			AudioLogger.instance.error("HLSTag", "not a number");
			return false;
		}
	}

	@Override
	public String toString() {
		return "EXT_X_KEY";
	}
}
