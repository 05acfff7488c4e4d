/*
 * Parser state reached by the end-list tag; it overrides only toString.
 */
package dalvavan.library.audio.hls;

class EndListState extends ParserState {
	EndListState(TagAttributes attr) {
		super(attr);
	}

	public String toString() {
		return "EndList";
	}	
}
