package dalvavan.library.audio.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvavan.library.audio.adts.AudioLogger;

@RunWith(RobolectricTestRunner.class)
public class M3u8ParserTest {
    @Before
    public void setUp() {
        AudioLogger.initialize(RuntimeEnvironment.getApplication());
    }

    private M3u8Parser parserFor(String playlist) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test.m3u8");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(playlist);
        }
        return new M3u8Parser(file);
    }

    @Test
    public void aMasterPlaylistListsItsVariants() throws IOException {
        M3u8Parser parser = parserFor("#EXTM3U\n"
                + "#EXT-X-VERSION:3\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2,mp4a.40.5\"\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=128000\n"
                + "http://example.com/high/index.m3u8\n");

        assertEquals(TagType.MASTER, parser.parse());
        List<Variant> variants = parser.getVariants();
        assertEquals(2, variants.size());
        assertEquals("low/index.m3u8", variants.get(0).getUri());
        assertEquals(64000, variants.get(0).getBandwidth());
        assertEquals("http://example.com/high/index.m3u8", variants.get(1).getUri());
        assertEquals(128000, variants.get(1).getBandwidth());
    }

    @Test
    public void aMediaPlaylistGivesSegmentsWithTheKeyInForce() throws IOException {
        M3u8Parser parser = parserFor("#EXTM3U\n"
                + "#EXT-X-VERSION:3\n"
                + "#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXTINF:9.5,first\n"
                + "seg0.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                + "#EXTINF:10.0,\n"
                + "seg1.ts\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2020-01-01T00:00:00Z\n"
                + "#EXTINF:10,\n"
                + "seg2.ts\n"
                + "#EXT-X-ENDLIST\n");

        assertEquals(TagType.ENDLIST, parser.parse());
        assertEquals(10, parser.getTargetDuration());
        assertEquals(7, parser.getMediaSequence());
        List<Segment> segments = parser.getSegments();
        assertEquals(3, segments.size());
        assertEquals("seg0.ts", segments.get(0).getUri());
        assertNull(segments.get(0).getKey());
        assertEquals("seg2.ts", segments.get(2).getUri());
        Key key = segments.get(2).getKey();
        assertEquals(KeyMethod.AES_128, key.getMethod());
        assertEquals("key.bin", key.getUri());
        assertEquals("000102030405060708090a0b0c0d0e0f", key.getIv());
    }

    @Test
    public void aLiveListEndsAtEndOfFileAndAListWithoutHeaderIsAnError() throws IOException {
        assertEquals(TagType.EOF, parserFor("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\na.ts\n").parse());
        assertEquals(TagType.ERROR, parserFor("#EXTINF:6,\na.ts\n").parse());
    }
}
