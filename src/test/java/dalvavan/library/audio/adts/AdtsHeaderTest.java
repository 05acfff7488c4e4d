package dalvavan.library.audio.adts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AdtsHeaderTest {
    // MPEG-4 AAC LC, 44100 Hz (index 4), 2 channels, frame length 371, no CRC
    private static final byte[] HEADER = {
            (byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x2E, 0x7F, (byte) 0xFC };

    @Test
    public void parsesTheFieldsAtAnOffset() {
        byte[] packet = new byte[3 + HEADER.length];
        System.arraycopy(HEADER, 0, packet, 3, HEADER.length);

        AdtsHeader header = AdtsHeader.parse(packet, 3);

        assertEquals(371, header.getFrameLength());
        assertEquals(7, header.getHeaderLength());
        assertEquals(4, header.samplingIndex);
        assertEquals(2, header.channelConfig);
        assertEquals(1, header.profile);
    }

    @Test
    public void aHeaderWithCrcIsNineBytesLong() {
        byte[] packet = HEADER.clone();
        packet[1] = (byte) 0xF0;

        assertEquals(9, AdtsHeader.parse(packet, 0).getHeaderLength());
    }

    @Test
    public void rejectsALostSyncWordOrTooFewBytes() {
        byte[] noSync = HEADER.clone();
        noSync[1] = 0x71;

        assertNull(AdtsHeader.parse(noSync, 0));
        assertNull(AdtsHeader.parse(HEADER, 1));
        assertNull(AdtsHeader.parse(HEADER, -1));
    }
}
