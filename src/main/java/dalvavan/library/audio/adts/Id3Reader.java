package dalvavan.library.audio.adts;

/**
 * ID3v2 Reader
 */
public class Id3Reader {

    /**
     * Return ID3 header size
     *
     * Return
     *       ID3 header data size if ID3 header is set on the top of packet
     *       otherwise 0
     */
    public static int getId3HeaderSize(byte[] packet) {
        if (packet.length < 10) {
            return 0;  // too short to hold an ID3 header
        }

        int id3HeaderSize = 0;
        // Only checks for "ID3" at the very start of the packet; tags found later are not
        // detected.
        if (packet[0] == 'I' && packet[1] == 'D' && packet[2] == '3') {
            AudioLogger.instance.d("ID3v2Header", "ID3 header is detected");
            // Size is stored as four 7-bit values in bytes 6..9
            id3HeaderSize = ((packet[6] & 0x7F) << (3 * 7)) +
                    ((packet[7] & 0x7F) << (2 * 7)) +
                    ((packet[8] & 0x7F) << 7) +
                    ((packet[9] & 0x7F) << 0) +
                    10; //ID3v2Header
        }
        return id3HeaderSize;
    }

}
