/*
 * Decodes a four-byte MPEG audio frame header into its bit fields, looks up bitrate, sample rate
 * and samples per frame in the static tables and derives the frame size. The same object is the
 * constant-bitrate MediaFileInfo, estimating duration from the byte length given to parse, and the
 * Xing and VBRI parsers keep a reference to it and read its fields.
 */
package dalvavan.library.audio.MediaFileParser;

public class MP3Header extends MediaFileInfo {

	/**
	 * Indexed [bitrate field][layer field] in kbit/s; rows 0 and 15 and column 0 hold only zeros.
	 */
	static final int[][] MPEG1_BITRATE_TABLE = {
		{ 0, 0, 0, 0 },
		{ 0, 32, 32, 32 }, { 0, 40, 48, 64 }, { 0, 48, 56, 96 },
		{ 0, 56, 64, 128 }, { 0, 64, 80, 160 }, { 0, 80, 96, 192 },
		{ 0, 96, 112, 224 }, { 0, 112, 128, 256 }, { 0, 128, 160, 288 },
		{ 0, 160, 192, 320 }, { 0, 192, 224, 352 }, { 0, 224, 256, 384 },
		{ 0, 256, 320, 416 }, { 0, 320, 384, 448 }, {0, 0, 0, 0, 0}
	};
	static final int[][] MPEG2_BITRATE_TABLE = {
		{ 0, 0, 0, 0 },
		{ 0, 8, 8, 32 }, { 0, 16, 16, 48 }, { 0, 24, 24, 56 },
		{ 0, 32, 32, 64 }, { 0, 40, 40, 80 }, { 0, 48, 48, 96 },
		{ 0, 56, 56, 112 }, { 0, 64, 64, 128 }, { 0, 80, 80, 144 },
		{ 0, 96, 96, 160 }, { 0, 112, 112, 176 }, { 0, 128, 128, 192 },
		{ 0, 144, 144, 224 }, { 0, 160, 160, 256 }, {0, 0, 0, 0, 0}
	};
	/**
	 * Indexed [sample-rate field][version field]; the reserved version column and reserved rate
	 * row are 0, which makes calcFrameSize store -1.
	 */
	static final int[][] MPEG_SAMPLING_RATE_TABLE = {
		{ 11025, 0, 22050, 44100 }, { 12000, 0, 24000, 48000 },
		{ 8000, 0, 16000, 32000 }, { 0, 0, 0, 0 } };
	static final int[][] SAMPLES_PER_FRAME = {
		{ 0, 576, 1152, 384 }, { 0, 0, 0, 0 },
			{ 0, 576, 1152, 384 }, { 0, 1152, 1152, 384 } };
	static final int MPEG2_5 = 0;
    static final int MPEG_RESERVED = 1;
	static final int MPEG2 = 2;
	static final int MPEG1 = 3;

	static final int LAYER_3 = 1;
	static final int LAYER_2 = 2;
	static final int LAYER_1 = 3;
	int version;
    int layer;
    public static final int MP3FRAME_HEADER_SIZE = 4;
	int protection;
	int bitrate;
	int samplerate;
	int padding;
	int privatebit;
	int channel;
	int modeextension;
	int copyright;
	int original;
	int emphasis;
	int filelength;

	int bitrate_value;
	int samplerate_value;
	int samples_per_frame;
	int frame_size;

	/**
	 * Returns null, after logging, when the buffer is under four bytes or the sync bits (all of
	 * byte 0, top three of byte 1) are not all set.
	 */
	public static MP3Header parse(byte[] mpegheader, int filelength) {

		MP3Header header = null;
		if (mpegheader.length < MP3FRAME_HEADER_SIZE) {
			Utils.log( "buffer length is too small" );
		} else if (((int) mpegheader[0] & 0xff) != 0xff) {
			Utils.log( "sync bit error1" );
		} else if (((mpegheader[1] >> 5) & 0x03) != 0x03) {
			Utils.log( "sync bit error2" );
		} else {
			header = new MP3Header();

			header.version = (mpegheader[1] >> 3) & 0x03;
			header.layer = (mpegheader[1] >> 1) & 0x03;
			header.protection = (mpegheader[1]) & 0x01;

			header.bitrate = (mpegheader[2] >> 4) & 0x0f;
			header.samplerate = (mpegheader[2] >> 2) & 0x03;
			header.padding = (mpegheader[2] >> 1) & 0x01;
			header.privatebit = (mpegheader[2]) & 0x01;

			header.channel = (mpegheader[3] >> 6) & 0x03;
			header.modeextension = (mpegheader[3] >> 4) >> 3;
			header.copyright = (mpegheader[3] >> 3) & 0x01;
			header.original = (mpegheader[3] >> 2) & 0x01;
			header.emphasis = (mpegheader[3]) & 0x03;
			header.filelength = filelength;

            if (header.version == MPEG1) {
				header.bitrate_value = MPEG1_BITRATE_TABLE[header.bitrate][header.layer];
			} else {
				header.bitrate_value = MPEG2_BITRATE_TABLE[header.bitrate][header.layer];
			}

			header.samplerate_value = MPEG_SAMPLING_RATE_TABLE[header.samplerate][header.version];
			header.samples_per_frame = SAMPLES_PER_FRAME[header.version][header.layer];
			header.calcFrameSize();
		}
		return header;
	}

	void calcFrameSize() {
		if (samplerate_value > 0) {
			// Integer division by 8 happens first: MPEG1 Layer 3 at 128 kbit/s and 44100 Hz gives
			// 144*128*1000/44100 = 417, then 418 with padding.
			int frame_size = samples_per_frame / 8 * bitrate_value * 1000
					/ samplerate_value;

			if (padding != 0) {
				// A padding slot adds four bytes in Layer 1, one byte otherwise.
				if (layer == LAYER_1) {
                    frame_size += 4;
				} else {
					frame_size++;
				}
			}
			this.frame_size = frame_size;
		} else {
			// -1 marks an unknown size; MediaFileParser keeps reparsing while its frame size is
			// negative.
			this.frame_size = -1;
		}
	}

	void dump() {
		StringBuffer sb = new StringBuffer();
		if (version == MPEG2_5) {
			sb.append("MPEG2.5 ");
		} else if (version == MPEG_RESERVED) {
			sb.append("version_reserved ");
		} else if (version == MPEG2) {
			sb.append("MPEG2  ");
		} else if (version == MPEG1) {
			sb.append("MPEG1 ");
		}

		if (layer == 0) {
			sb.append("reserved ");
		} else if (layer == LAYER_3) {
			sb.append("Layer3 ");
		} else if (layer == LAYER_2) {
			sb.append("Layer2 ");
		} else if (layer == LAYER_1) {
			sb.append("Layer1 ");
		}

		if (protection == 0) {
			sb.append(" Protected");
		} else if (protection == 1) {
			sb.append(" Not protected ");
		}

		sb.append(" bitrate=" + bitrate_value);
		sb.append(" samplerate=" + samplerate_value);
		sb.append(" samples_per_frame=" + samples_per_frame);
		sb.append(" frame_size=" + frame_size);
		sb.append(" padding=" + padding);

		if (channel == 0) {
			sb.append(" 00-Stereo");
		} else if (channel == 1) {
			sb.append(" 01-Joint stereo");
		} else if (channel == 2) {
			sb.append(" 10-Dual channel");
		} else {
			sb.append(" 11-Single channel");
		}
		Utils.log( sb.toString() );
	}

	@Override
	public String getName() {
		return "mp3cbr";
	}

	@Override
	public int getDuration() {
		// Bitrate index 0 or 15 gives 0 here, so the method returns 0 rather than dividing by
		// zero.
		if (bitrate_value <= 0) {
			return 0;
		}
		// Bytes times 8 over kbit/s is milliseconds: 1,000,000 bytes at 128 kbit/s gives 62,500
		// ms.
		return filelength * 8 / bitrate_value;
	}

	@Override
	public int getLength() {
		return filelength;
	}

	@Override
	public int getFrameSize() {
		return frame_size;
	}
}
