package dalvavan.library.audio.adts;

/**
 * Field decoder for a 7-byte ADTS header, plus the 2-byte CRC when protection is present. All
 * fields hold the raw bit values, not mapped to names or rates.
 */
public class AdtsHeader {
    static final String[] mpegVersions = { "MPEG4", "PMEG2" };
    static final String[] crcModes = { "w/  CRC", "w/o CRC" };
    static final String[] profiles = { "MAIN", "LC", "SSR", "RESERVED" };

    /**
     * Indexed by samplingIndex. Indexes 12 to 15 map to 0, so callers must not divide by or play
     * at a rate looked up here without checking for 0.
     */
    static final int[] sampleRates = {
            96000,  // index:0
            88200,  // index:1
            64000,  // index:2
            48000,  // index:3
            44100,  // index:4
            32000,  // index:5
            24000,  // index:6
            22050,  // index:7
            16000,  // index:8
            12000,  // index:9
            11025,  // index:10
            8000,   // index:11
            0,      // index:12
            0,      // index:13
            0,      // index:14
            0,      // index:15
    };

    int mpegId;  // ID in ADTS header 0:MPEG-4, 1:MPEG-2
    int protectionAbsent;  // ADTS header protection 0:w/ CRC, 1:w/o CRC
    int profile;
    int samplingIndex;  // Index of sampling frequency
    int privateBit;
    int channelConfig;
    int originality;  // ADTS header Original/Copy
    int home;  // ADTS header Home
    int copyrightIdBit;  // ADTS header
    int copyrightIdStart;  // ADTS header
    int frameLength;
    int bufferFullness;
    int rawBlockCount;

    int crc;  // CRC-16, read while protectionAbsent is zero

    public AdtsHeader() {}

    /**
     * Get frame length
     */
    public int getFrameLength() { return frameLength; }

    /**
     * Get seaquence header length
     */
    public int getHeaderLength() {
        // Decides where the raw AAC payload starts, so the CRC bytes are skipped only when
        // protectionAbsent is 0.
        return protectionAbsent == 0  // w/ CRC
                ? 9  // ADTS header length(7 Bytes) + CRC(2Bytes)
                : 7;  // ADTS header length (7 Bytes)
    }

    public static int defaultHeaderLength() { return 9; }

    /**
     * Parser of AAC/ADTS sequence header
     *
     *                  0               1               2               3
     *                  0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
     *                  +-+-+-+-+-+-+-+-+-+-+-+-+- - - -+-+-+-+-+-+-+-+-+-+-+-+-+- + - - - +
     * ADTS Header      | Syncword                | ID|Layer| MF|Pro|Pri| Prof.| SF IDX|
     *                  | (0xFFF)                 |(0)|   0 |   0 |(1)|   |      |       |
     *                  +-+-+-+-+-+-+-+-+-+-+-+-+- - - -+-+-+-+-+-+-+-+-+-+-+-+-+- + - - - +
     *                  |   | |O|C| Frame Lenght (High)   | Buffer Fullness|  #Blks|
     *                  |   |P| |C|                       |      (0x7ff)   |       |
     *                  +-+-+-+-+-+-+-+-+-+-+-+-+- - - -+-+-+-+-+-+-+-+-+-+-+-+--+---+---+
     *
     * @param packet  Byte array
     * @param offset  Offset in the array
     * @return  AdtsHeader object, or null if no ADTS header is found
     */

    public static AdtsHeader parse(byte[] packet, int offset) {
        AdtsHeader adts = new AdtsHeader();

        // At least 7 bytes are needed for the fixed header. Too short or out-of-range input gives
        // null rather than an exception.
        if (offset < 0 || offset > packet.length || packet.length - offset < 7) {
            return null;
        }

        // A header begins with Frame Sync.
        if ((packet[offset] & 0x0FF) != 0xFF) {
            return null;
        }

        // Syncword, must be set on all frames
        if ((packet[offset + 1] & 0xF6) != 0xF0) {
            return null;
        }

        adts.mpegId = (packet[offset + 1] & 0x08) >> 3;
        adts.protectionAbsent = (packet[offset + 1] & 0x01) >> 0;

        adts.profile = (packet[offset + 2] & 0xC0) >> 6;
        adts.samplingIndex = (packet[offset + 2] & 0x3C) >> 2;
        adts.privateBit = (packet[offset + 2] & 0x02) >> 1;
        adts.channelConfig = ((packet[offset + 2] & 0x01) << 2) +
                ((packet[offset + 3] & 0xC0) >> 6);
        adts.originality = (packet[offset + 3] & 0x20) >> 5;
        adts.home = (packet[offset + 3] & 0x10) >> 4;
        adts.copyrightIdBit = (packet[offset + 3] & 0x08) >> 3;
        adts.copyrightIdStart = (packet[offset + 3] & 0x04) >> 2;
        // 13 bits spread over bytes 3 to 5, and the count includes the header itself. Example:
        // byte3&3=0, byte4=0x2E, byte5 top bits 001 gives 368+1=369.
        adts.frameLength = ((packet[offset + 3] & 0x03) << 11) +
                ((packet[offset + 4] & 0xFF) << 3) +
                ((packet[offset + 5] & 0xE0) >> 5);
        adts.bufferFullness = ((packet[offset + 5] & 0x1F) << 6) +
                ((packet[offset + 6] & 0xFC) >> 2);
        adts.rawBlockCount = (packet[offset + 6] & 0x03) >> 0;

        // Parse CRC if protected
        if (adts.protectionAbsent == 0 && packet.length - offset >= 9) {
            adts.crc = ((packet[offset + 7] & 0xFF) << 8) +
                    (packet[offset + 8] & 0xFF);
        }

        return adts;
    }

}
