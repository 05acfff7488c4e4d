/*
 * Parser state for a media playlist's segment list: further EXTINF and key tags replace the
 * current tag and keep this state, and the end-list tag moves to EndListState.
 */
package dalvavan.library.audio.hls;

class SegmentUriState extends ParserState {
	SegmentUriState(TagAttributes attr) {
		super(attr);
	}

	@Override
	ParserState parseEndList(String line) {
		EndListTag tag = new EndListTag(line);

		return new EndListState(tag);
	}

	@Override
	ParserState parseExtInf(String line) {
		tag = new ExtInfTag(line);

		return this;
	}
	@Override
	ParserState parseKey(String line) {
		tag = new KeyTag(line);

		return this;
	}

	public String toString() {
		return "SegumentUri";
	}
}
