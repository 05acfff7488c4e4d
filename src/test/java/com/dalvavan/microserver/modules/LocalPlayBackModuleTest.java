package com.dalvavan.microserver.modules;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.Phone;
import com.sellevia.android.appmgr.PhoneMusic;
import com.sellevia.android.appmgr.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class LocalPlayBackModuleTest extends ServerTest {

	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	@Before
	public void putMusicOnPhone() throws Exception {
		Phone.grantRequestedPermissions();
		PhoneMusic.install(4);
		// LocalPlayback lives as long as the JVM: each test starts stopped, in order, on all titles
		lp("cmd=stop");
		lp("cmd=playbackmode&repeat=off&shuffle=off");
		lp("cmd=ls&category=title&count=100&offset=0");
	}

	private String lp(String query) throws Exception {
		return get(base + "/localplayback?" + query).text();
	}

	private void play(int title) throws Exception {
		assertTrue(lp("cmd=play&title=" + title).contains("<ResponseCode>0</ResponseCode>"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String current() throws Exception {
		String m = lp("cmd=metadata&title=current");
		return m.substring(m.indexOf("<TitleName>") + 11, m.indexOf("</TitleName>"));
	}

	private String state() throws Exception {
		String s = lp("cmd=playbackstatus");
		return s.substring(s.indexOf("<State>") + 7, s.indexOf("</State>"));
	}

	/** Reads a UJBC answer: its signature under "", each key with its first value. */
	private Map<String, String> ujbc(String query) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(get(base + "/localplayback?" + query).body));
		byte[] magic = new byte[4];
		in.readFully(magic);
		assertEquals("UJBC", new String(magic, StandardCharsets.US_ASCII));
		Map<String, String> data = new HashMap<String, String>();
		data.put("", readString(in));
		for (int n = in.readInt(); n > 0; n--) {
			String key = readString(in);
			int values = in.readInt();
			data.put(key, readString(in));
			for (int i = 1; i < values; i++) {
				readString(in);
			}
		}
		assertEquals(-1, in.read());
		return data;
	}

	private static String readString(DataInputStream in) throws Exception {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	@Test
	public void listsEachCategoryInXmlAndUjbc() throws Exception {
		String titles = lp("cmd=ls&category=title&count=10&offset=0");
		assertTrue(titles, titles.contains(
				"<Music><ArtistName>Artist 2</ArtistName><Duration>180</Duration><ID>1</ID><Name>Track 1</Name></Music>"));
		assertTrue(titles, titles.contains("<AllNumbers>4</AllNumbers>"));
		Map<String, String> u = ujbc("cmd=ls&category=title&count=10&offset=0&format=ujbc");
		assertEquals("ls_title", u.get(""));
		assertEquals("4", u.get("Title.AllNumbers"));
		assertEquals("Track 4", u.get("Title.3.Name"));
		assertEquals("Artist 1", u.get("Title.3.ArtistName"));
		assertTrue(lp("cmd=ls&category=title&count=10&offset=0&playlist=1").contains("<AllNumbers>2</AllNumbers>"));
		assertTrue(lp("cmd=ls&category=playlist&count=10&offset=0").contains("<Playlist><ID>1</ID><Name>Favourites</Name></Playlist>"));
		assertTrue(lp("cmd=ls&category=genre&count=10&offset=0").contains("<Genre><ID>2</ID><Name>Genre 2</Name></Genre>"));
		assertTrue(lp("cmd=ls&category=artist&count=10&offset=0").contains("<Artist><ID>1</ID><Name>Artist 1</Name></Artist>"));
		assertTrue(lp("cmd=ls&category=album&count=10&offset=0&artist=1").contains(
				"<Album><ArtistName>Artist 1</ArtistName><ID>1</ID><Name>Album 1</Name></Album>"));
		assertEquals("Artist 1", ujbc("cmd=ls&category=artisttoprating&format=ujbc").get("Artist.0.Name"));
		assertTrue(lp("cmd=ls&category=dance&count=10&offset=0").contains("<Command>ls</Command><ResponseCode>6</ResponseCode>"));
	}

	@Test
	public void listsPageByOffsetAndCount() throws Exception {
		String page = lp("cmd=ls&category=title&count=2&offset=1");
		assertTrue(page, page.contains("<ID>2</ID>") && page.contains("<ID>3</ID>") && !page.contains("<ID>4</ID>"));
		assertTrue(page, page.contains("<Number>2</Number><Offset>1</Offset>"));
		Map<String, String> u = ujbc("cmd=ls&category=title&count=10&offset=1&format=ujbc");
		assertEquals("3", u.get("Title.Number"));
		assertEquals("2", u.get("Title.0.ID"));
		assertEquals("4", u.get("Title.2.ID"));
		assertFalse(u.toString(), u.containsKey("Title.3.ID"));
		u = ujbc("cmd=ls&category=artist&count=1&offset=1&format=ujbc");
		assertEquals("Artist 2", u.get("Artist.0.Name"));
		assertFalse(u.toString(), u.containsKey("Artist.1.Name"));
	}

	@Test
	public void playPauseResumeAndStopShowInPlaybackStatus() throws Exception {
		assertEquals("stopped", state());
		play(2);
		assertEquals("playing", state());
		assertTrue(lp("cmd=pause").contains("<ResponseCode>0</ResponseCode>"));
		assertEquals("paused", state());
		play(-1);
		assertEquals("playing", state());
		assertEquals("Track 2", current());
		assertTrue(lp("cmd=stop").contains("<Command>Stop</Command><ResponseCode>0</ResponseCode>"));
		assertEquals("stopped", state());
	}

	@Test
	public void headUnitDropPausesPlayback() throws Exception {
		play(1);
		headUnitConnectsAndDrops();
		assertEquals("paused", state());
	}

	@Test
	public void skipsMoveThroughTitlesAndAlbums() throws Exception {
		play(1);
		lp("cmd=skiptonext");
		assertEquals("Track 2", current());
		assertEquals("playing", state());
		lp("cmd=skiptoprev");
		assertEquals("Track 1", current());
		lp("cmd=albumnext");
		assertEquals("Track 3", current());
		lp("cmd=albumprev");
		assertEquals("Track 1", current());
	}

	@Test
	public void metadataGivesTitleArtistAndAlbum() throws Exception {
		play(3);
		String m = lp("cmd=metadata&title=current");
		assertTrue(m, m.contains("<AlbumName>Album 2</AlbumName>"));
		assertTrue(m, m.contains("<ArtistName>Artist 2</ArtistName>"));
		assertTrue(m, m.contains("<Duration>180</Duration>"));
		assertTrue(m, m.contains("<TitleID>3</TitleID><TitleIndexOfAlbum>0</TitleIndexOfAlbum><TitleName>Track 3</TitleName>"));
		assertEquals("Track 3", ujbc("cmd=metadata&title=current&format=ujbc").get("SongMetadata.TitleName"));
	}

	@Test
	public void setPositionAndPlaybackModeShowInStatus() throws Exception {
		play(1);
		lp("cmd=setpos&pos=30");
		assertTrue(lp("cmd=playbackstatus").contains("<CurrentPlaybackTime>30.0</CurrentPlaybackTime>"));
		assertTrue(lp("cmd=playbackmode&repeat=all&shuffle=on").contains("<ResponseCode>0</ResponseCode>"));
		String s = lp("cmd=playbackstatus");
		assertTrue(s, s.contains("<Repeat>all</Repeat><Shuffle>on</Shuffle>"));
		assertEquals("Track 1", current());
	}

	@Test
	public void trackEndPlaysTheNextTitle() throws Exception {
		play(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
		assertEquals("Track 2", current());
		assertEquals("playing", state());
	}

	@Test
	public void listenAnswersWhenPlaybackChanges() throws Exception {
		FutureTask<String> listen = HttpClient.getLater(base + "/localplayback?cmd=listen");
		for (int i = 0; i < 50 && !listen.isDone(); i++) {
			Thread.sleep(100);
			play(4);
		}
		String answer = listen.get();
		assertTrue(answer, answer.contains("<TitleName>Track 4</TitleName>"));
	}

	@Test
	public void artworkIsPngOrBase64() throws Exception {
		byte[] png = get(base + "/localplayback?cmd=artwork&album=1&w=8&h=8").body;
		assertArrayEquals(PNG, Arrays.copyOf(png, 4));
		byte[] b64 = Base64.decode(lp("cmd=artwork&album=2&w=8&h=8&format=pngbase64"), Base64.DEFAULT);
		assertArrayEquals(PNG, Arrays.copyOf(b64, 4));
	}

	@Test
	public void versionAnswersGetAndPost() throws Exception {
		assertTrue(lp("cmd=version").contains("<Version>1.0.0.0</Version>"));
		assertTrue(post(base + "/localplayback", "cmd=version").text().contains("<Version>1.0.0.0</Version>"));
	}

	@Test
	public void filtersAreUnavailableWithoutTheFilterModule() throws Exception {
		assertTrue(lp("cmd=enablefilter").contains("<Command>enablefilter</Command><ResponseCode>1</ResponseCode>"));
		assertTrue(lp("cmd=disablefilter").contains("<ResponseCode>1</ResponseCode>"));
		String r = lp("cmd=ioctlfilter&id=1&param1=2");
		assertTrue(r, r.contains("<Param>IntelligentTuneIP is not available</Param>"));
	}

	@Test
	public void badCommandsGetErrorAnswers() throws Exception {
		HttpClient r = get(base + "/localplayback?cmd=dance");
		assertEquals(200, r.status);
		assertTrue(r.text(), r.text().contains("<Command>dance</Command><ResponseCode>6</ResponseCode>"));
		assertTrue(lp("cmd=play&title=abc").contains("<ResponseCode>6</ResponseCode>"));
		assertTrue(lp("cmd=setpos&pos=abc").contains("<ResponseCode>6</ResponseCode>"));
		assertTrue(lp("cmd=playbackmode&repeat=sometimes").contains("<ResponseCode>6</ResponseCode>"));
		assertTrue(lp("cmd=play&title=99").contains("<ResponseCode>8</ResponseCode>"));
		assertEquals(500, get(base + "/localplayback").status);
		assertEquals("stopped", state());
	}
}
