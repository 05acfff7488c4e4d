package dalvavan.library.audio.MediaFileParser;

/**
 * Common view of an MP3 stream's header, whether plain CBR, Xing or VBRI.
 */
public abstract class MediaFileInfo {

	/**
	 * get duration in milli-seconds
	 *
	 * @return duration
	 */
	public abstract int getDuration();

	/**
	 * get file format. "mp3cbr", "xing", "vbri"
	 *
	 * @return file formatname
	 */
	public abstract String getName();

	/**
	 * get media data size in bytes
	 *
	 * @return size of media data section
	 */
	public abstract int getLength();

	/**
	 * convert offset byte position into permil time. byte position / total size * 1000
	 *
	 * @param pos
	 *            byte position
	 * @return permil time
	 */
	public int permilTime(int pos) {
		// Returns a value from 0 to 1000 proportional to pos; a zero getLength() yields Infinity
		// or NaN before the cast.
		return (int) (1000.0 * ((double) pos / getLength()));
	}

	/**
	 * get frame size
	 *
	 * @return frame size
	 */
	abstract public int getFrameSize();

	/**
	 * identify media file and extract MediaFileInfo form top of the block data
	 *
	 * @param block
	 * @return MediaFileInfo instance
	 */
	public static MediaFileInfo getMediaFileInfo(byte[] block, int filesize ) {

		MP3Header mp3header = MP3Header.parse(block, filesize);
		if (mp3header == null) {
			return null;
		}

		XINGHeader xingheader = XINGHeader.parse(block, mp3header, filesize);
		if (xingheader != null) {
			xingheader.dump();
			return xingheader;
		}

		VBRIHeader vbriheader = VBRIHeader.parse(block, mp3header, filesize);
		if (vbriheader != null) {
			vbriheader.dump();
			return vbriheader;
		}
		return mp3header;
	}

}
