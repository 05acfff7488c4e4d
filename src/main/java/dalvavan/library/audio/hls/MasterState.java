/*
 * Parser state for master playlists; each further stream-inf tag yields a fresh MasterState
 * holding that tag.
 */
package dalvavan.library.audio.hls;

class MasterState extends ParserState {
	MasterState(TagAttributes attr) {
		super(attr);
	}

	@Override
	ParserState parseStreamInf(String line) {
		tag = new StreamInfTag(line);

		return new MasterState(tag);
	}

	public String toString() {
		return "Master";
	}	
}
