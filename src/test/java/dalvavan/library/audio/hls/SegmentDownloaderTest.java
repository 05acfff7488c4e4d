package dalvavan.library.audio.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvavan.library.audio.adts.AudioLogger;
import dalvavan.library.audio.cache.GeneralCache;

@RunWith(RobolectricTestRunner.class)
public class SegmentDownloaderTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] IV = new byte[16];
    private static final byte[][] SEGMENTS = { "first segment data".getBytes(), "second segment, a bit longer".getBytes() };

    private HttpServer server;
    private String base;
    private volatile String live;

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        AudioLogger.initialize(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        serve("/master.m3u8", "audio/mpegurl", ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000\n" + base + "/high/list.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000\n" + base + "/low/list.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=128000\n" + base + "/mid/list.m3u8\n").getBytes());
        serve("/mid/list.m3u8", "audio/mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x00000000000000000000000000000000\n"
                + "#EXTINF:2,\nseg0.aac\n#EXTINF:2,\nseg1.aac\n#EXT-X-ENDLIST\n").getBytes());
        serve("/mid/key.bin", "application/octet-stream", KEY);
        server.createContext("/live/list.m3u8", exchange -> {
            byte[] body = live.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        for (int i = 3; i < 6; i++) {
            serve("/live/seg" + i + ".aac", "audio/aac", ("segment " + i).getBytes());
        }
        // an ended list numbered from 5, its key without IV: each segment's IV is its sequence number
        serve("/seq/list.m3u8", "audio/mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:2,\nseg5.aac\n#EXTINF:2,\nseg6.aac\n#EXT-X-ENDLIST\n").getBytes());
        serve("/seq/key.bin", "application/octet-stream", KEY);
        for (int i = 0; i < SEGMENTS.length; i++) {
            byte[] iv = new byte[16];
            iv[15] = (byte) (5 + i);
            Cipher byNumber = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byNumber.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            serve("/seq/seg" + (5 + i) + ".aac", "audio/aac", byNumber.doFinal(SEGMENTS[i]));
        }
        for (int i = 0; i < SEGMENTS.length; i++) {
            serve("/mid/seg" + i + ".aac", "audio/aac", cipher.doFinal(SEGMENTS[i]));
        }
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] contentOf(GeneralCache cache) throws IOException {
        return Files.readAllBytes(cache.getCacheFile().toPath());
    }

    /** A downloader started on url, its callback doing nothing. */
    private static SegmentDownloader started(String url) {
        SegmentDownloader downloader = new SegmentDownloader(RuntimeEnvironment.getApplication());
        assertTrue(downloader.start(url, new Callback() {
            @Override
            void call() {
            }
        }));
        return downloader;
    }

    @Test
    public void downloadsAndDecryptsTheSegmentsOfTheChosenVariant() throws Exception {
        SegmentDownloader downloader = new SegmentDownloader(RuntimeEnvironment.getApplication());
        boolean[] called = new boolean[1];

        assertTrue(downloader.start(base + "/master.m3u8", new Callback() {
            @Override
            void call() {
                called[0] = true;
            }
        }));

        assertTrue(called[0]);
        assertTrue(downloader.isEndList());
        assertArrayEquals(SEGMENTS[0], contentOf(downloader.nextDownloadBuffer()));
        assertTrue(downloader.downloadSegments());
        assertArrayEquals(SEGMENTS[1], contentOf(downloader.nextDownloadBuffer()));
        assertFalse(downloader.refreshPlaylist());
        try {
            downloader.nextDownloadBuffer();
            fail("an ended list has no third segment");
        } catch (ReachEndListException expected) {
        }
        downloader.cancel();
        downloader.clearCache();
    }

    @Test
    public void aListNumberedFromFiveUsesTheSequenceNumberAsIvAndEndsAfterItsLastSegment() throws Exception {
        SegmentDownloader downloader = started(base + "/seq/list.m3u8");

        assertArrayEquals(SEGMENTS[0], contentOf(downloader.nextDownloadBuffer()));
        assertTrue(downloader.downloadSegments());
        assertArrayEquals(SEGMENTS[1], contentOf(downloader.nextDownloadBuffer()));
        try {
            downloader.nextDownloadBuffer();
            fail("an ended list has no third segment");
        } catch (ReachEndListException expected) {
        }
        downloader.cancel();
        downloader.clearCache();
    }

    @Test
    public void aRefreshedLiveListGoesOnAfterTheSegmentsAlreadyFetched() throws Exception {
        live = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:3\n#EXTINF:2,\nseg3.aac\n#EXTINF:2,\nseg4.aac\n";
        SegmentDownloader downloader = started(base + "/live/list.m3u8");
        assertArrayEquals("segment 3".getBytes(), contentOf(downloader.nextDownloadBuffer()));
        assertTrue(downloader.downloadSegments());
        assertArrayEquals("segment 4".getBytes(), contentOf(downloader.nextDownloadBuffer()));

        // the live window moves on by one segment
        live = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:4\n#EXTINF:2,\nseg4.aac\n#EXTINF:2,\nseg5.aac\n";
        assertTrue(downloader.refreshPlaylist());
        assertTrue(downloader.downloadSegments());

        assertArrayEquals("segment 5".getBytes(), contentOf(downloader.nextDownloadBuffer()));
        downloader.cancel();
        downloader.clearCache();
    }

    @Test
    public void anUnreachablePlaylistFailsTheStart() {
        SegmentDownloader downloader = new SegmentDownloader(RuntimeEnvironment.getApplication());

        assertFalse(downloader.start(base + "/missing.m3u8", new Callback() {
            @Override
            void call() {
                fail("no callback without a playlist");
            }
        }));
    }
}
