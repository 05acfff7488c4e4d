package com.dalvavan.microserver.modules;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellevia.android.appmgr.HostMediaExtractor;
import com.sellevia.android.appmgr.ServerTest;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryModuleTest extends ServerTest {

	private String song;
	private HttpServer origin;
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	private String cmd(String command) throws Exception {
		return get(base + "/audiolibrary?cmd=" + URLEncoder.encode(command, "UTF-8")).text();
	}

	private static int field(String response, String name) {
		Matcher m = Pattern.compile("<" + name + ">(-?\\d+)</" + name + ">").matcher(response);
		assertTrue(response, m.find());
		return Integer.parseInt(m.group(1));
	}

	private String add(int id, String url) throws Exception {
		return cmd("addToPlaylist|id=\"" + id + "\" url=\"" + url + "\"");
	}

	/**
	 * Waits until getStatus reports the status code.
	 * @return that status
	 */
	private String awaitStatus(int code) throws Exception {
		String status = cmd("getStatus");
		for (int i = 0; i < 200 && field(status, "statuscode") != code; i++) {
			Thread.sleep(50);
			status = cmd("getStatus");
		}
		assertEquals(status, code, field(status, "statuscode"));
		return status;
	}

	/**
	 * Plays the URL and waits until the state machine reports PLAY.
	 */
	private void play(String url) throws Exception {
		assertEquals(0, field(add(1, url), "retcode"));
		assertEquals(0, field(cmd("play"), "retcode"));
		awaitStatus(100);
	}

	private String origin(String path) {
		return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
	}

	/**
	 * Serves what the player fetches: the MP3 file, an HLS playlist of two segments, and a live
	 * stream with ICY metadata. The requests it gets go to requests.
	 */
	private void startOrigin(final byte[] mp3) throws Exception {
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.setExecutor(Executors.newCachedThreadPool());
		byte[] segment = new byte[188 * 100];
		for (int i = 0; i < segment.length; i += 188) {
			segment[i] = 0x47;
		}
		origin.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			requests.add(ex.getRequestMethod() + " " + path);
			if (path.equals("/live")) {
				// ICY metadata after every 1000 bytes of audio, paced as a live stream is
				byte[] title = "StreamTitle='Night Drive';".getBytes();
				byte[] block = new byte[1 + 16 * 2];
				block[0] = 2;
				System.arraycopy(title, 0, block, 1, title.length);
				ex.getResponseHeaders().add("icy-metaint", "1000");
				ex.sendResponseHeaders(200, 0);
				try (OutputStream out = ex.getResponseBody()) {
					while (true) {
						out.write(mp3, 0, 1000);
						out.write(block);
						Thread.sleep(50);
					}
				} catch (IOException | InterruptedException e) {
					// the player went away
				}
				return;
			}
			byte[] body = path.equals("/song.mp3") ? mp3 : path.endsWith(".ts") ? segment
					: "#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:5.0,\nseg1.ts\n#EXTINF:5.0,\nseg2.ts\n#EXT-X-ENDLIST\n".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		origin.start();
	}

	@Before
	public void prepareSong() throws Exception {
		// the media extractor finds a 10 s MP3 track in the player's cache file
		HostMediaExtractor.giveTrack(10);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my song.mp3");
		byte[] mp3 = new byte[300_000];
		mp3[0] = (byte) 0xFF;
		mp3[1] = (byte) 0xFB;
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(mp3);
		}
		song = "file://" + file.getAbsolutePath().replace(" ", "%20");
		startOrigin(mp3);
	}

	/**
	 * The audio library lives on in later tests, so nothing is left playing.
	 */
	@After
	public void stopPlayback() throws Exception {
		cmd("stop");
		cmd("resetPlaylist");
		origin.stop(0);
	}

	@Test
	public void playingALocalFileReachesPlay() throws Exception {
		play(song);

		String status = cmd("getStatus");
		assertEquals(0, field(status, "currentindex"));
		assertEquals(10000, field(status, "length"));
		assertTrue(status, status.contains("<url>" + song + "</url>"));
	}

	@Test
	public void anHttpFileIsFetchedAndPlayed() throws Exception {
		play(origin("/song.mp3"));

		assertTrue(requests.toString(), requests.contains("GET /song.mp3"));
		assertEquals(10000, field(cmd("getStatus"), "length"));
	}

	@Test
	public void anHlsPlaylistIsPlayedFromItsSegments() throws Exception {
		play(origin("/list.m3u8"));

		for (int i = 0; i < 100 && !requests.contains("GET /seg2.ts"); i++) {
			Thread.sleep(50);
		}
		assertTrue(requests.toString(), requests.contains("GET /seg1.ts") && requests.contains("GET /seg2.ts"));
	}

	@Test
	public void getMetadataGivesTheStreamTitleOfAnIcyStream() throws Exception {
		play(origin("/live"));

		String metadata = cmd("getMetadata");
		assertTrue(metadata, metadata.contains("<title>Night Drive</title><artist></artist>"));
	}

	@Test
	public void aServerThatCannotBeReachedIsRetried() throws Exception {
		add(1, "http://127.0.0.1:" + freePort() + "/song.mp3");
		cmd("play");

		awaitStatus(800);
	}

	@Test
	public void positionAdvancesAndAnAutopopItemThatEndsGivesWayToTheNext() throws Exception {
		cmd("addToPlaylist|id=\"1\" url=\"" + song + "\" autopop=\"1\"|id=\"2\" url=\"" + song + "\"");
		cmd("play");
		int before = field(awaitStatus(100), "pos");
		Thread.sleep(300);
		assertTrue(field(cmd("getStatus"), "pos") > before);

		cmd("setPosition|pos=\"9700\",waitBuffering=\"1\"");
		Thread.sleep(1500);
		String status = awaitStatus(100);
		assertEquals(2, field(status, "id"));
		assertTrue(cmd("getPlaylist").indexOf("<id>1</id>") < 0);
	}

	@Test
	public void pausePausesPlaybackAndPlayResumesIt() throws Exception {
		play(song);

		String paused = cmd("pause");
		assertEquals(0, field(paused, "retcode"));
		assertEquals(200, field(paused, "statuscode"));
		assertEquals(0, field(cmd("play"), "retcode"));
		assertEquals(100, field(cmd("getStatus"), "statuscode"));
	}

	@Test
	public void pauseWithAnEmptyPlaylistFails() throws Exception {
		assertEquals(6, field(cmd("pause"), "retcode"));
	}

	@Test
	public void stopEndsPlaybackAsAUserAction() throws Exception {
		play(song);

		String stopped = cmd("stop");
		assertEquals(0, field(stopped, "retcode"));
		assertEquals(300, field(stopped, "statuscode"));
		assertEquals(2, field(stopped, "reason"));
	}

	@Test
	public void getPlaylistListsTheItemsAndResetPlaylistEmptiesIt() throws Exception {
		add(1, song);
		add(2, "http://example.com/radio.mp3");

		String list = cmd("getPlaylist");
		assertTrue(list, list.contains("<id>1</id>") && list.contains("<url>" + song + "</url>"));
		assertTrue(list, list.contains("<id>2</id>") && list.contains("<url>http://example.com/radio.mp3</url>"));
		assertEquals(0, field(cmd("resetPlaylist"), "retcode"));
		assertTrue(cmd("getPlaylist").contains("<playlist></playlist>"));
	}

	@Test
	public void playingAnInvalidUrlGivesRetcode7() throws Exception {
		add(1, "not a url");

		assertEquals(7, field(cmd("play"), "retcode"));
	}

	@Test
	public void anUnknownCommandGivesRetcode1() throws Exception {
		String response = cmd("rewind");

		assertEquals(1, field(response, "retcode"));
		assertTrue(response, response.contains("<cmdname>unknown</cmdname>"));
		assertEquals(400, get(base + "/audiolibrary").status);
	}

	@Test
	public void batchRunsEachCommand() throws Exception {
		add(1, song);

		String response = post(base + "/audiolibrary", "batch&getPlaylist&resetPlaylist").text();
		assertTrue(response, response.contains("<cmdname>getPlaylist</cmdname><retcode>0</retcode><data><playlist><streaminfo><id>1</id>"));
		assertTrue(response, response.contains("<cmdname>resetPlaylist</cmdname><retcode>0</retcode>"));
		assertTrue(cmd("getPlaylist").contains("<playlist></playlist>"));
	}

	@Test
	public void aHeadUnitDisconnectPausesPlayback() throws Exception {
		play(song);

		headUnitConnectsAndDrops();

		String status = cmd("getStatus");
		assertEquals(200, field(status, "statuscode"));
		assertEquals(3, field(status, "reason"));
	}
}
