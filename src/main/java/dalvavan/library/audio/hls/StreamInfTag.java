/*
 * Parses a stream-inf attribute list, keeping only BANDWIDTH and AVERAGE-BANDWIDTH as normalized
 * integers; a non-numeric value for either is logged and fails the whole parse. parseLine stores
 * the URI line under "uri".
 */
package dalvavan.library.audio.hls;

import dalvavan.library.audio.adts.AudioLogger;

class StreamInfTag extends TagAttributes {
	StreamInfTag(String line) {
		super(line);
	}

	void parseLine(String line) {
		attributes.put("uri", line);
	}

	@Override
	protected boolean parseAttributes(String line) {
		try {
			String[] attributesInLine = line.split(",");
			for (String attr: attributesInLine) {
				String[] pair = attr.split("=");
				if (pair.length < 2) {
					continue;
				}

				// Example: BANDWIDTH=128000,CODECS=x stores bandwidth "128000" and ignores CODECS.
				if (pair[0].equals("BANDWIDTH")) {
					int bandwidth = Integer.parseInt(pair[1]);

					attributes.put("bandwidth", String.valueOf(bandwidth));
				} else if (pair[0].equals("AVERAGE-BANDWIDTH")) {
					int averageBandwidth = Integer.parseInt(pair[1]);

					attributes.put("average_bandwidth", String.valueOf(averageBandwidth));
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
		return "EXT_X_STREAM_INF";
	}
}
