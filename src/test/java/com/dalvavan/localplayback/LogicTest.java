package com.dalvavan.localplayback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

public class LogicTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MediaProvider provider;
	private Logic logic;

	@Before
	public void fourTitles() {
		final File file = new File(folder.getRoot(), "uie_musicplayer/playinfo.dat");
		provider = new MediaProvider() {
			public void v(String tag, String msg) {
			}

			public void d(String tag, String msg) {
			}

			public void w(String tag, String msg) {
			}

			public void e(String tag, String msg) {
			}

			public String getStoragePath() {
				return file.getPath();
			}

			public Long[] selectTitles(int listType, int cursorPosition, long seedAlbum, long seedArtist, long seedGenre,
					long seedPlaylist, long seedTitle) {
				return new Long[] { 10L, 20L, 30L, 40L };
			}
		};
		logic = new Logic(provider);
	}

	@Test
	public void successorFollowsRepeatMode() {
		logic.setSongIndex(1);
		assertEquals(2, logic.successorIndex());
		logic.setSongIndex(3);
		assertEquals(-1, logic.successorIndex());
		assertEquals(3, logic.getNextSongIndex());
		assertEquals("0", logic.setPlayMode("one", null));
		assertEquals(3, logic.successorIndex());
		assertEquals("0", logic.setPlayMode("all", null));
		assertEquals(0, logic.successorIndex());
	}

	@Test
	public void previousWrapsOnlyWithRepeat() {
		logic.setSongIndex(0);
		assertEquals(0, logic.getPreviousSongIndex());
		logic.setPlayMode("all", null);
		assertEquals(3, logic.getPreviousSongIndex());
		assertEquals("6", logic.setPlayMode("sometimes", null));
		assertEquals("6", logic.setPlayMode(null, null));
		assertEquals("all", logic.repeatString());
	}

	@Test
	public void shuffleKeepsTheCurrentTitleFirstAndSortingRestoresIt() {
		logic.setCurrentTitleId(30L);
		assertEquals(2, logic.getSongIndex());
		logic.setPlayMode(null, "on");
		assertEquals(0, logic.getSongIndex());
		assertEquals(30L, logic.getCurrentTitleId());
		Integer[] order = logic.getPlayOrderList().clone();
		Arrays.sort(order);
		assertArrayEquals(new Integer[] { 0, 1, 2, 3 }, order);
		logic.setPlayMode(null, "off");
		assertArrayEquals(new Integer[] { 0, 1, 2, 3 }, logic.getPlayOrderList());
		assertEquals(2, logic.getSongIndex());
		assertEquals(30L, logic.getCurrentTitleId());
	}

	@Test
	public void shuffleOffWithNoTitlesStillSaves() {
		logic.setPreSongsList(new Long[0]);
		logic.activateSongList(-1);
		assertEquals("0", logic.setPlayMode(null, "on"));
		assertEquals("0", logic.setPlayMode(null, "off"));
	}

	@Test
	public void titleAndModesPersistInPlayinfo() {
		logic.setPlayMode("one", "on");
		logic.setCurrentTitleId(40L);
		logic.setCurrentPosition(12000);
		logic.save();
		Logic restarted = new Logic(provider);
		assertEquals(40L, restarted.getCurrentTitleId());
		assertEquals(0, restarted.getSongIndex());
		assertEquals(12000, restarted.getCurrentPosition());
		assertEquals("one", restarted.repeatString());
		assertEquals("on", restarted.shuffleString());
	}
}
