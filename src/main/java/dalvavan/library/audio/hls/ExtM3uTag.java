/*
 * Header tag with no attributes; parseAttributes accepts any line, so it never fails.
 */
package dalvavan.library.audio.hls;

class ExtM3uTag extends TagAttributes {
	ExtM3uTag(String line) {
		super(line);
	}

	@Override
	protected boolean parseAttributes(String line) {
		return true;
	}

	@Override
	public String toString() {
		return "EXTM3U";
	}
}
