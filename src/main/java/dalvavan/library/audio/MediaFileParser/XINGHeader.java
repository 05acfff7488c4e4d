package dalvavan.library.audio.MediaFileParser;

/**
 * XING header parser
 */
public class XINGHeader extends MediaFileInfo {
	/**
	 * a back reference to MP3Header instance
	 */
	MP3Header mMP3Header;

	int flags;

	int filesize;

	int framecount;

	int quality;

	/**
	 * header signature, "Xing"
	 */
	String signature;

	int toc[];

	/**
	 * XingHeader
	 *
	 * @param mpegdata
	 *            buffer which must contain top of media data
	 * @return XingHeader class instance.<br>
	 *         Return value is null if the buffer does not contain XING header
	 */
	static XINGHeader parse(byte[] mpegdata, MP3Header mp3header, int filesize) {

		int offset = 4;
		// The Xing tag follows the side information, whose size depends on version and
		// mono/stereo. For example, MPEG1 stereo gives 4+32 = 36, and MPEG2 mono gives 4+9 = 13.
		if (mp3header.channel == 0 || mp3header.channel == 1 || mp3header.channel == 2) {
			if (mp3header.version == MP3Header.MPEG1) {
				offset += 32;
			} else {
				offset += 17;
			}
		} else {
			if (mp3header.version == MP3Header.MPEG1) {
				offset += 17;
			} else {
				offset += 9;
			}
		}

		XINGHeader xing = null;

		try {

			if ( mpegdata[offset] == 'X' && mpegdata[offset + 1] == 'i'
					&& mpegdata[offset + 2] == 'n' && mpegdata[offset + 3] == 'g') {
				Utils.log( "found Xing" );
				xing = new XINGHeader();
				xing.mMP3Header = mp3header;
				xing.filesize = filesize;
				xing.signature = "Xing";
				offset += 4;
				xing.flags = Utils.readBigEndian(mpegdata, offset, 4);
				offset += 4;

				// Optional fields appear in flag-bit order, so offset only advances for fields
				// that are present.
				if ((xing.flags & 0x01) == 0x01) {
					xing.framecount = Utils.readBigEndian(mpegdata, offset, 4);
					offset += 4;
				}
				if ((xing.flags & 0x02) == 0x02) {
					xing.filesize = Utils.readBigEndian(mpegdata, offset, 4);
					offset += 4;
				}

				if ((xing.flags & 0x04) == 0x04) {
					// 100 one-byte entries, each a file position scaled to 0-255 for percent 0-99.
					xing.toc = new int[100];
					for (int i = 0; i < 100; i++) {
						xing.toc[i] = ((int) mpegdata[offset + i]) & 0xff;
					}
					offset += 100;
				}
				if ((xing.flags & 0x08) == 0x08) {
					// Any read past the buffer end is caught below and results in null.
					xing.quality = Utils.readBigEndian(mpegdata, offset, 4);
				}
			}

		} catch (IndexOutOfBoundsException e) {
			xing = null;
		}
		return xing;
	}

	public void dump() {
		StringBuilder sb = new StringBuilder();
		sb.append(signature);
		sb.append(",");
		sb.append("flags=" + flags);
		sb.append(",");
		sb.append("framecount=" + framecount);
		sb.append(",");
		sb.append("filesize=" + filesize);

		if (toc != null) {
			sb.append("\nTOC:");
			for (int i = 0; i < 100; i++) {
				sb.append(" " + toc[i]);
			}
		}
		sb.append("\n");
		sb.append("quality=" + quality);
		Utils.log(sb.toString());
	}

	@Override
	public String getName() {
		return "xing";
	}

	/**
	 * override permilTime() using toc table
	 */
	@Override
	public int permilTime(int pos) {
		if (toc != null) {
			int before_o = 0;
			int after_o = 0;
			int i = 0;

			// toc[i]*getLength() is computed as long so large lengths do not overflow.
			for (i = 0; i < 100 && pos > (toc[i] * (long) this.getLength() / 256); i++) {
				after_o = (int) ((((double) toc[i]) / 256.0) * this.getLength());
				if (pos < after_o) {
					break;
				}
				before_o = after_o;
			}

			if( after_o - before_o > 0 )
			{
				return i * 10 + (pos - before_o) * 10
				/ (after_o - before_o);
			}
			else
			{
				// Guards against division by zero when adjacent TOC entries are equal.
				return i * 10;
			}
		}

		return (int) (1000.0 * ((double) pos / getLength()));
	}

	/**
	 * Assumes Layer III: 1152 samples per frame for MPEG1, 576 otherwise. A samplerate_value of 0 gives
	 * Infinity, which the cast turns into Integer.MAX_VALUE.
	 */
	@Override
	public int getDuration() {
		double samplesPerFrame = (mMP3Header.version == MP3Header.MPEG1) ? 1152.0 : 576.0;
		return(int) ( framecount * (samplesPerFrame/mMP3Header.samplerate_value) * 1000.0 );
	}

	@Override
	public int getLength() {
		return mMP3Header.filelength;
	}

	@Override
	public int getFrameSize() {
		return mMP3Header.getFrameSize();
	}

}
