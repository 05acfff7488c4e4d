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
