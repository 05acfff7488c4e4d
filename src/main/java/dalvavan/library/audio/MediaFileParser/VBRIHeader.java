/*
 * Checks for a VBRI signature 36 bytes into the first MPEG frame and, if present, reads its fields
 * and seek table. Duration, length and frame size all come from the MP3Header it keeps, not from
 * the VBRI values.
 */
package dalvavan.library.audio.MediaFileParser;

/**
 * VBRI header parser
 */
public class VBRIHeader extends MediaFileInfo {

	/**
	 * a back reference to MP3Header instance
	 */
	MP3Header mMP3Header;
	int delay;
	int quality;
	int filesize;
	int framecount;
	int tablesize;
	int scalefactor;
	int entrybytes;
	int entryframes;
	/**
	 * Seek table, each entry already multiplied by scalefactor.
	 */
	int toc[];


	/**
	 * create VBRIHeader class instance. Return value is null if the buffer does
	 * not contain VBRI header or is too short.
	 *
	 * @param mpegdata
	 * @return instance
	 */
	static VBRIHeader parse(byte[] mpegdata, MP3Header mp3header, int filesize) {

		// An index past the end of mpegdata in the signature test, or an IndexOutOfBoundsException
		// while reading fields, ends in the catch and gives null.
		try {
			// Four frame-header bytes plus 32, the same position for every version and channel
			// mode.
			int offset = 4 + 32;
			if (mpegdata[offset] == 'V' && mpegdata[offset + 1] == 'B'
					&& mpegdata[offset + 2] == 'R' && mpegdata[offset + 3] == 'I') {

				VBRIHeader vbri = new VBRIHeader();
				vbri.mMP3Header = mp3header;
				vbri.filesize = filesize;
				// Fields are read in order at the running offset, which then moves by each width;
				// the filesize read here replaces the one passed in.
				offset += 4;

				vbri.delay = Utils.readBigEndian( mpegdata, offset, 2 );
				offset += 2;
				vbri.quality = Utils.readBigEndian( mpegdata, offset, 2 );
				offset += 2;
				vbri.filesize = Utils.readBigEndian( mpegdata, offset, 4 );
				offset += 4;
				vbri.framecount = Utils.readBigEndian( mpegdata, offset, 4 );
				offset += 4;
				vbri.tablesize = Utils.readBigEndian( mpegdata, offset, 2 );
				offset += 2;
				vbri.scalefactor = Utils.readBigEndian( mpegdata, offset, 2 );
				offset += 2;
				vbri.entrybytes = Utils.readBigEndian( mpegdata, offset, 2 );
				offset += 2;
				vbri.entryframes = Utils.readBigEndian( mpegdata, offset, 2 );
				offset += 2;
				// The table must fit in the bytes left; the product is a long so it cannot wrap,
				// and negative counts also reject the header.
				if (vbri.tablesize < 0 || vbri.entrybytes < 0
						|| (long) vbri.tablesize * vbri.entrybytes > mpegdata.length - offset) {
					return null;
				}
				vbri.toc = new int[vbri.tablesize];
				for (int i = 0; i < vbri.tablesize; i++) {
					vbri.toc[i] = Utils.readBigEndian( mpegdata, offset, vbri.entrybytes);
					vbri.toc[i] *= vbri.scalefactor;
					offset += vbri.entrybytes;
				}
				return vbri;
			}
		} catch (IndexOutOfBoundsException e) {
			// return null when insufficient buffer length
		}
		return null;
	}

	void dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("VBRI:");
		sb.append("delay=" + delay + ",");
		sb.append("quaility=" + quality + ",");
		sb.append("filesize=" + filesize + ",");
		sb.append("framecount=" + framecount + ",");
		sb.append("tablesize=" + tablesize + ",");
		sb.append("scalefactor=" + scalefactor + ",");
		sb.append("entrybytes=" + entrybytes + ",");
		sb.append("entryframes=" + entryframes);
		sb.append("\nTOC:");
		if (toc != null) {
			for (int i = 0; i < toc.length; i++) {
				sb.append(" " + toc[i]);
			}
		}
		sb.append("\n");
		Utils.log(sb.toString());
	}

	@Override
	public String getName() {
		return "vbri";
	}

	@Override
	public int getDuration() {
		if (mMP3Header.bitrate_value <= 0) {
			return 0;
		}
		// Constant-bitrate estimate from the first frame, as in MP3Header; framecount is not used.
		return mMP3Header.filelength * 8 / mMP3Header.bitrate_value;// ms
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
