package dalvavan.library.audio.hls;

import dalvavan.library.audio.adts.AudioLogger;

/**
 * EXTINF tag, holding the duration, an optional title, and the URI line that follows it.
 */
class ExtInfTag extends TagAttributes {
	ExtInfTag(String line) {
		super(line);
	}

	void parseLine(String line) {
		attributes.put("uri", line);
	}

	@Override
	protected boolean parseAttributes(String line) {
		try {
			String[] inf = line.split(",", 2);
			// Case order matters: 2 falls through to 1, so a title and a duration are both stored;
			// the title keeps any further commas, so more than 2 fields do not occur.
			switch (inf.length) {
			case 0: {
				return false;
			}

			default: {
				return true;
			}
			case 2: {
				String title = inf[1];
				attributes.put("title", title);
			}
			case 1: {
				float duration = Float.parseFloat(inf[0]);
				attributes.put("duration", String.valueOf(duration));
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
		return "EXTINF";
	}
}
