/*
 * Recognises an ID3v2 tag header at the start of a byte buffer and decodes its version, revision,
 * flags and total tag size; parse builds the object and dump logs it through the inherited log.
 */
package dalvavan.library.audio.MediaFileParser;

public class ID3V2Header extends Utils {

	public static final int ID3v2_HEADER_SIZE = 10;

	public int version; // 3 - ID3V2.3
	public int revision;
	public byte flags; // bit7 Unsynchronisation , bit6 Extended header,
						// bit5 experimental indicator
	// bit4 Footer present

	public int size; // tag size

	public static ID3V2Header parse(byte[] mpegheader) {
		if (mpegheader.length < ID3v2_HEADER_SIZE) {
			// Fewer than ten bytes cannot hold the header; a buffer not starting with "ID3" also
			// gives null.
			return null;
		}

		ID3V2Header tag = null;
		if (mpegheader[0] == 'I' && mpegheader[1] == 'D'
				&& mpegheader[2] == '3' && mpegheader[4] != 0xff && mpegheader[5] != 0xff ) {
			tag = new ID3V2Header();
			tag.version = mpegheader[3];
			tag.revision = mpegheader[4];
			tag.flags = mpegheader[5];

			// Each size byte contributes seven bits, then the ten-byte header is added: bytes 00
			// 00 02 01 give (2<<7)+1 = 257, plus 10 is 267.
			tag.size = ((mpegheader[6]) << 21) + ((mpegheader[7]) << 14)
					+ ((mpegheader[8]) << 7) + ((mpegheader[9])) + ID3v2_HEADER_SIZE;
			// Flag bit 4 adds ten bytes for a footer, so the same example becomes 277.
			if ((tag.flags & 0x10) != 0) {
				tag.size += ID3v2_HEADER_SIZE;
			}
		}
		return tag;
	}

	public void dump() {
		StringBuilder sb = new StringBuilder();
		if (version == 3 || version == 2 || version == 4) {
			sb.append("ID3V2 version=" + version);
			sb.append(", revision=" + revision);
			sb.append(", flags=" + flags);
			if ((flags & (0x01 << 7)) != 0) {
				sb.append(" Unsynchronisation");
			}
			if ((flags & (0x01 << 6)) != 0) {
				sb.append(" Extended header");
			}
			if ((flags & (0x01 << 5)) != 0) {
				sb.append(" Experimental indicator");
			}
			if ((flags & (0x01 << 4)) != 0) {
				sb.append(" Footer present");
			}
			sb.append(", size=" + size);
		} else {
			sb.append("not a ID3V2 TAG");
		}
		log(sb.toString());
	}
}
