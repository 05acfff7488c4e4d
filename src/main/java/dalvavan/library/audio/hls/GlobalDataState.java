/*
 * Parser state for a media playlist's header section, where key, media-sequence, target-duration
 * and version tags replace the current tag and keep this state. The first EXTINF moves on to
 * segment URI parsing, while a stream-inf tag switches to master-playlist parsing.
 */
package dalvavan.library.audio.hls;

class GlobalDataState extends ParserState {
	GlobalDataState(TagAttributes attr) {
		super(attr);
	}

	@Override
	ParserState parseExtInf(String line) {
		ExtInfTag tag = new ExtInfTag(line);

		return new SegmentUriState(tag);
	}

	@Override
	ParserState parseKey(String line) {
		tag = new KeyTag(line);

		return this;
	}

	@Override
	ParserState parseMediaSequence(String line) {
		tag = new MediaSequenceTag(line);

		return this;
	}

	@Override
	ParserState parseStreamInf(String line) {
		StreamInfTag tag = new StreamInfTag(line);

		return new MasterState(tag);
	}

	@Override
	ParserState parseTargetDuration(String line) {
		tag = new TargetDurationTag(line);

		return this;
	}

	@Override
	ParserState parseVersion(String line) {
		tag = new VersionTag(line);

		return this;
	}

	public String toString() {
		return "GlobalData";
	}	
}
