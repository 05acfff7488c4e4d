package com.dalvavan.microserver.modules;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.sellevia.android.appmgr.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryModuleTest extends ServerTest {

	private String song;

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
	 * Plays the song and waits until the state machine reports PLAY.
	 */
	private void playSong() throws Exception {
		assertEquals(0, field(add(1, song), "retcode"));
		assertEquals(0, field(cmd("play"), "retcode"));
		String status = cmd("getStatus");
		for (int i = 0; i < 200 && field(status, "statuscode") != 100; i++) {
			Thread.sleep(50);
			status = cmd("getStatus");
		}
		assertEquals(status, 100, field(status, "statuscode"));
	}

	@Before
	public void prepareSong() throws Exception {
		// the media extractor finds a 10 s MP3 track in the player's cache file
		DataSource.setFileDescriptorTransform((fd, offset) -> "cache");
		MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
		format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(new FileDescriptor(), 0, 0), format, new byte[4_000_000]);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
		byte[] data = new byte[300_000];
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0xFB;
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		song = "file://" + file.getAbsolutePath();
		cmd("stop");
		cmd("resetPlaylist");
	}

	@Test
	public void playingALocalFileReachesPlay() throws Exception {
		playSong();

		String status = cmd("getStatus");
		assertEquals(0, field(status, "currentindex"));
		assertEquals(10000, field(status, "length"));
		assertTrue(status, status.contains("<url>" + song + "</url>"));
	}

	@Test
	public void pausePausesPlaybackAndPlayResumesIt() throws Exception {
		playSong();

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
		playSong();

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
		playSong();

		headUnitConnectsAndDrops();

		String status = cmd("getStatus");
		assertEquals(200, field(status, "statuscode"));
		assertEquals(3, field(status, "reason"));
	}
}
