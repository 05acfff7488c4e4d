package dalvavan.library.audio.MediaFileParser;

import android.util.Log;

/**
 * Logging and byte helpers of the media file parsers.
 */
public class Utils {
	static void log(String message) {
		Log.d("MediaFileParser", message);
	}

	/**
	 * Reads nBytes at off as an unsigned big-endian value; e.g. {0x01, 0x02} gives 258.
	 */
	static int readBigEndian(byte[] buf, int off, int nBytes) {
		int value = 0;
		for (int i = 0; i < nBytes; i++) {
			value = (value << 8) | (buf[off + i] & 0xFF);
		}
		return value;
	}
}
