/*
 * Attribute-less end-list tag; parseAttributes accepts any line and never fails.
 */
package dalvavan.library.audio.hls;

class EndListTag extends TagAttributes {
	EndListTag(String line) {
		super(line);
	}

	@Override
	protected boolean parseAttributes(String line) {
		return true;
	}

	@Override
	public String toString() {
		return "EXT_X_ENDLIST";
	}
}
