/*
 * Starting parser state; it overrides only the header handler, which moves the parser to
 * ValidM3u8State.
 */
package dalvavan.library.audio.hls;

class InitState extends ParserState {
	InitState(TagAttributes attr) {
		super(attr);
	}

	@Override
	ParserState parseHeader(String line) {
		ExtM3uTag tag = new ExtM3uTag(line);

		return new ValidM3u8State(tag);
	}

	public String toString() {
		return "Init";
	}	
}
