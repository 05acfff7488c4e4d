package dalvavan.library.audio.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import dalvavan.library.audio.adts.AdtsHeader;
import dalvavan.library.audio.adts.AudioLogger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private Context context;
    private int[] fired;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AudioLogger.initialize(context);
        ShadowStatFs.registerStats(context.getCacheDir(), 100000, 100000, 100000);
        fired = new int[2];
    }

    private static byte[] box(String type, int size) {
        return ByteBuffer.allocate(size).putInt(size).put(type.getBytes()).array();
    }

    @Test
    public void aGeneralCacheReportsItsThresholdOnceAndItsCompletion() throws IOException {
        GeneralCache cache = GeneralCache.create(context, 12, 1, 400000);
        assertEquals(GeneralCache.class, cache.getClass());
        assertTrue(cache.open());
        // 100000 bytes wanted with the 128 KiB margin: 1.2 * 100000 + 131072 = 251072
        cache.setThreshold(() -> fired[0]++, 100000);
        cache.setCompleteListener(() -> fired[1]++);
        byte[] chunk = new byte[100000];
        chunk[0] = 'I'; chunk[1] = 'D'; chunk[2] = '3'; chunk[9] = 0x20;

        cache.write(chunk);
        cache.write(new byte[100000]);
        assertEquals(0, fired[0]);
        cache.write(new byte[100000]);
        assertEquals(1, fired[0]);
        assertFalse(cache.hasBufferedAtLeast(200000));
        assertTrue(cache.hasBufferedAtLeast(150000));
        assertEquals(0, fired[1]);
        cache.write(new byte[100000]);
        assertEquals(1, fired[0]);
        assertEquals(1, fired[1]);

        // closing reads the ID3 tag's length (0x20 + 10) from the file's head
        cache.close();
        assertEquals(42, cache.getHeaderLength());
        assertEquals(400000 - 42, cache.getRemaining());
    }

    @Test
    public void closingAShortDownloadCutsTheFileToWhatArrived() {
        GeneralCache cache = GeneralCache.create(context, 12, 2, 300000);
        cache.open();
        assertEquals(300000, cache.getCacheFile().length());
        cache.write(new byte[1000]);

        cache.close();

        assertEquals(1000, cache.getCacheFile().length());
        assertTrue(cache.isComplete());
    }

    @Test
    public void anAacCacheFillsTheMissingTailWithWellFormedDummyFrames() throws IOException {
        GeneralCache cache = GeneralCache.create(context, 16, 3, 5003);
        assertEquals(AacCache.class, cache.getClass());
        cache.open();
        byte[] frame = new byte[100];
        // ADTS header without CRC, frame length 100
        byte[] header = { (byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x0C, (byte) 0x9F, (byte) 0xFC };
        System.arraycopy(header, 0, frame, 0, header.length);
        for (int i = 0; i < 10; i++) {
            cache.write(frame);
        }

        cache.prepare();

        byte[] buffer = new byte[9];
        int position = 1000;
        try (RandomAccessFile file = new RandomAccessFile(cache.getCacheFile(), "r")) {
            while (position < 5003) {
                file.seek(position);
                file.readFully(buffer, 0, Math.min(9, (int) (5003 - position)));
                AdtsHeader dummy = AdtsHeader.parse(buffer, 0);
                assertNotNull("dummy frame at " + position, dummy);
                position += dummy.getFrameLength();
            }
        }
        assertEquals(5003, position);

        // before real data is written over the dummy frame, its sync word is cleared
        cache.onResume();
        cache.read(buffer, 1000, 9);
        assertNull(AdtsHeader.parse(buffer, 0));
    }

    @Test
    public void anMp4CacheCountsReadableDataFromTheEndOfTheMoovBox() {
        GeneralCache cache = GeneralCache.create(context, 17, 4, 1000000);
        assertEquals(Mpeg4Cache.class, cache.getClass());
        cache.open();
        cache.setThreshold(() -> fired[0]++, 1000);
        cache.write(box("ftyp", 24));
        assertEquals(0, fired[0]);
        assertEquals(0, cache.getReadableSize());

        cache.write(box("moov", 2000));
        cache.write(box("mdat", 8));
        cache.write(new byte[200000]);

        // readable = 202032 buffered - 2024 (end of moov) - 131072 margin
        assertEquals(68936, cache.getReadableSize());
    }

    @Test
    public void aCompleteTsDownloadGetsOnePaddingPacketWithTheNextContinuityCounter() {
        GeneralCache cache = new Mpeg2TsCache(context, 752, "ts.cache");
        cache.open();
        for (int i = 0; i < 4; i++) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[3] = (byte) (0x10 | i);
            cache.append(packet, 0, packet.length);
        }

        assertEquals(940, cache.getCacheFile().length());
        byte[] padding = new byte[4];
        cache.read(padding, 752, 4);
        assertEquals(0x47, padding[0]);
        assertEquals(4, padding[3] & 0x0f);
    }
}
