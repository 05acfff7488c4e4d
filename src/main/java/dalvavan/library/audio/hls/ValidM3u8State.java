/*
 * Parser state right after the header: a key, target-duration or version tag opens GlobalDataState
 * holding that tag, while a stream-inf tag switches to MasterState.
 */
package dalvavan.library.audio.hls;

class ValidM3u8State extends ParserState {
	ValidM3u8State(TagAttributes attr) {
		super(attr);
	}

	@Override
	ParserState parseKey(String line) {
		KeyTag tag = new KeyTag(line);

		return new GlobalDataState(tag);
	}

	@Override
	ParserState parseStreamInf(String line) {
		StreamInfTag tag = new StreamInfTag(line);

		return new MasterState(tag);
	}

	@Override
	ParserState parseTargetDuration(String line) {
		TargetDurationTag tag = new TargetDurationTag(line);

		return new GlobalDataState(tag);
	}

	@Override
	ParserState parseVersion(String line) {
		VersionTag tag = new VersionTag(line);

		return new GlobalDataState(tag);
	}

	public String toString() {
		return "ValidM3u8";
	}
}
