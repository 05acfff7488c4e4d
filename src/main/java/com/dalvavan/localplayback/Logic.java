package com.dalvavan.localplayback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the play queue, order, repeat and shuffle modes, and persists them through the provider's
 * storage path.
 */
public class Logic {
	
	// AUTO_SHUFFLE: reshuffle at end of list; MANUAL_SHUFFLE: keep the current song first
	private static final int AUTO_SHUFFLE    = 0;
	private static final int MANUAL_SHUFFLE  = 1;
	private static final int REPEAT_OFF      = 0;
	private static final int REPEAT_ONE      = REPEAT_OFF+1;
	private static final int REPEAT_ALL      = REPEAT_OFF+2;
	private static final int SHUFFLE_OFF     = AUTO_SHUFFLE;
	/**
	 * SHUFFLE_ON shares the value of MANUAL_SHUFFLE, and SHUFFLE_OFF that of AUTO_SHUFFLE.
	 */
	private static final int SHUFFLE_ON      = AUTO_SHUFFLE+1;

	// MP management for these properties
	private int songIndex             = -1;
	private int currentPosition       = 0;
	private int repeatMode            = REPEAT_OFF; /* REPEAT_OFF, REPEAT_ONE, REPEAT_ALL */
	private int shuffleMode           = SHUFFLE_OFF; /* SHUFFLE_OFF, SHUFFLE_ON */
	/**
	 * nowSongsList holds song ids in their original order; playOrderList maps each play position
	 * to an index in nowSongsList.
	 */
	private Long[] nowSongsList       = null;       /* relative to playOrderList */
	private Long[] preSongsList       = new Long[0];
	private boolean existPreSongs     = false;
	private Integer[] playOrderList   = null;       /* relative to nowSongsList */
	private long storeTitleId         = -1L;
	private long storeArtistId        = -1L;
	private long storeAlbumId       = -1L;
	private long storeGenreId         = -1L;
	private long storePlaylistId      = -1L;

	private static final String LOGTAG  = "UIEMP";

	private MediaProvider provider;
	
	public Logic(MediaProvider provider) {
		this.provider = provider;
		
		// Construction reads the saved state and always activates a song list, even when the file
		// is missing.
		load();
	}
	
	/**
	 * get the property of lists as a string
	 * @return the 'shuffleMode' value: "off" or "on"
	 */
	public String shuffleString() {
		// REPEAT_OFF and SHUFFLE_OFF are both 0, so this comparison matches shuffle off.
		if (this.shuffleMode == REPEAT_OFF) {
			return "off";
		}
		return "on";
	}

	/**
	 * get the property of lists as a string
	 * @return the 'repeatMode' value: "off" or "one" or "all"
	 */
	public String repeatString() {
		if (this.repeatMode == REPEAT_OFF) {
			return "off";
		}
		if (this.repeatMode == REPEAT_ONE) {
			return "one";
		}
		return "all";
	}

	/**
	 * update the property of lists
	 * @param repeatString:   the target 'repeatMode': null:skip, "off", "one", "all"
	 * @param shuffleString:  the target 'shuffleMode': null:skip, "off", "on"
	 * @return the result value: 0:suc , 6:fail(invalid property)
	 */
	public String setPlayMode(String repeatString, String shuffleString) {
		
		// At least one of the two modes must be given.
		if (repeatString==null && shuffleString==null) {
			return IMediaPlayerResponse.INVALID_ARGMENT;
		}
		
		int  repeatVal  = shuffleMode;
		if (repeatString == null ) { // Option omited
			repeatVal = repeatMode;
		} else if (repeatString.equals("off") == true ) {
			repeatVal = REPEAT_OFF;
		} else if (repeatString.equals("one") == true ) {
			repeatVal = REPEAT_ONE;
		} else if (repeatString.equals("all") == true ) {
			repeatVal = REPEAT_ALL;
		} else { // Invalid argument
			return IMediaPlayerResponse.INVALID_ARGMENT;
		}
		
		int  shuffleVal   = shuffleMode;
		if ( shuffleString == null ) { // Option omited
			shuffleVal = shuffleMode;
		} else if (shuffleString.equals("on") == true ) {
			shuffleVal = SHUFFLE_ON;
		} else if (shuffleString.equals("off") == true ) {
			shuffleVal = SHUFFLE_OFF;
		} else { // Invalid argument
			return IMediaPlayerResponse.INVALID_ARGMENT;
		}
		
		// The old mode is kept so the list is reshuffled or re-sorted only when shuffle actually
		// changes.
		int nowShuffle = shuffleMode;
		repeatMode = repeatVal;
		shuffleMode = shuffleVal;
		
		provider.d(LOGTAG,"-- repeat=off(0),one(1),all(2) | shuffle=off(0),on(1) --");
		provider.d(LOGTAG,"playmode is " + "repeat="+ repeatMode + " | shuffle=" + shuffleMode);
		
		// Shuffle state change
		if(nowShuffle != shuffleVal)
		{
			provider.d(LOGTAG, "list shuffle or sort execute");
			this.doShuffle();
		}

		save();
		return IMediaPlayerResponse.SUCCESS;
	}
	
	/**
	* Getter for 'nowSongsList'
	* @return 'nowSongsList'
	*/
	public Long[] getNowSongsList() {
		return nowSongsList;
	}

	/**
	* Getter for 'songIndex'
	* @return 'songIndex'
	*/
	public int getSongIndex() {
		return songIndex;
	}

	/**
	* It returns song index with song id from playlist
	* @param aSongId  : song id
	* @return 'No' or '-1'
	*/
	public int getSongIndexAt(long aSongId) {
		int tmp = -1;
		// Two-step lookup: find the song's slot in nowSongsList, then the play position that
		// points to it. Returns -1 if the id is absent.
		for (int i = 0; i < nowSongsList.length; i++) {
			if(aSongId == nowSongsList[i]) {
				tmp = i;
				break;
			}
		}
		if(tmp != -1) {
			for (int i = 0; i < playOrderList.length; i++) {
				if(tmp == playOrderList[i]) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	* setter for 'songIndex'
	* @param aSongIndex  : song indexe
	*/
	public void setSongIndex(int aSongIndex) {
		songIndex = aSongIndex;
	}

	/**
	* Getter for 'playOrderList'
	* @return 'playOrderList'
	*/
	public Integer[] getPlayOrderList() {
		return playOrderList;
	}
	
	public boolean setCurrentTitleId(long titleId) {
		// -1 means no saved title, so play starts from the first position.
		if (titleId == -1) {
			setSongIndex(0);
			return true;
		}
		
		List<Long> songsList = Arrays.asList(getNowSongsList());
		List<Integer> orderList = Arrays.asList(getPlayOrderList());
		int nowpos = songsList.indexOf(titleId);

		// An unknown title also resets the resume position, because it belonged to a different
		// song.
		if (nowpos == -1) {  /* could not find */
			setSongIndex(0);
			currentPosition = 0;
			return false;
		}

		setSongIndex(orderList.indexOf(nowpos));
		return true;
	}
	
	public long getCurrentTitleId() {
		
		Long[] list = getNowSongsList();
		// With an empty list this returns 0 rather than indexing.
		return list.length > 0 ? getTitleIdAt(songIndex) : 0;
	}
	
	/**
	* Setter for 'currentPosition'
	* @param aCurrentPosition : positon
	*/
	public void setCurrentPosition(int aCurrentPosition) {
		currentPosition = aCurrentPosition;
	}

	/**
	* Getter for 'currentPosition'
	* @return 'currentPosition'
	*/
	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	* Store the Play list, which is Preparnig id.
	*/
	public void setPreSongsList(Long[] preSongsList) {
		this.preSongsList = preSongsList;
		this.existPreSongs = true;
	}

	/**
	* @return : preSongsList
	*/
	public Long[] getPreSongsList() {
		return this.preSongsList;
	}

	/**
	* Examine if the Play list is ready.
	* 
	* @return : if the Play list is ready, "true" else "false". 
	*/
	public boolean existsPreSongs() {
		return this.existPreSongs;
	}

	
	/**
	* Activate the stored play list : 
	*/
	public void activateSongList(long titleId) {
		// The pending list is handed over by reference; existPreSongs is cleared so it is
		// activated only once.
		this.nowSongsList = this.preSongsList;
		this.existPreSongs = false;
		playOrderList = new Integer[getNowSongsList().length];
		for(int i = 0; i < playOrderList.length; i++) {
			playOrderList[i] = i;
		}
		setCurrentTitleId(titleId);
		
		// The current song is resolved before shuffling, so a manual shuffle can move it to the
		// front.
		if (playOrderList.length > 1) {
			this.doShuffle();
		}
	}

	/**
	* Get play order number of this song
	* 
	* @return 'NowPlayingNo'
	*/
	public int getNowPlayingNo() {
		return getPlayOrderList()[getSongIndex()];
	}

	/**
	* Determine if this is the first song in play list.
	* 
	* @return 'true' if this is
	*/
	public boolean isFirstSong() {
		return (getSongIndex() == 0);
	}

	/**
	* Determine if this is the last song in play list.
	* 
	* @return 'true' if this is
	*/
	public boolean isLastSong() {
		// True also for an empty list, because 0 >= -1.
		return (getSongIndex() >= getNowSongsList().length - 1);
	}
	
	/**
	* Get a song index according to 'RepeatMode' after song finished.
	*
	* @return 'song index'
	*/
	public int getNextSongIndex() {
		int songIndex = 0;
		int nowPlayingNo = getSongIndex();
		boolean lastSong = ((nowPlayingNo + 1) >= getNowSongsList().length);
		switch (repeatMode) {
			case REPEAT_OFF :
				songIndex = (lastSong) ? nowPlayingNo : (nowPlayingNo + 1);
				break;
			case REPEAT_ONE : case REPEAT_ALL :
				if (lastSong) {
					// Each pass through a shuffled list gets a new order; the auto mode does not
					// pin the current song.
					if (shuffleMode == SHUFFLE_ON) {
						provider.d(LOGTAG, "all songs are finished, shuffle again.");
						/* A arrays and Lists operate back each other, so going this is good */
						listShuffle(getPlayOrderList(), AUTO_SHUFFLE);
					}
					songIndex = 0;
				} else {
					songIndex = nowPlayingNo + 1;
				}
				break;
			default :
				songIndex = getSongIndex();
				break;
		}
		return songIndex;
	}

	/**
	* Get a song index according to 'RepeatMode' after prev is touched.
	*
	* @return 'song index'
	*/
	public int getPreviousSongIndex() {
		int songIndex = 0;
		int nowPlayingNo = getSongIndex();
		boolean firstSong = ((nowPlayingNo - 1) < 0);
		switch (repeatMode) {
			case REPEAT_OFF :
				songIndex = (firstSong) ? 0 : (nowPlayingNo - 1);
				break;
			case REPEAT_ONE : case REPEAT_ALL :
				// With repeat on, going back from the first song wraps to the last. Example: with
				// 5 songs, index 0 goes to 4.
				songIndex = (firstSong) ? (getNowSongsList().length - 1) : (nowPlayingNo - 1);
				break;
			default :
				songIndex = getSongIndex();
				break;
		}
		return songIndex;
	}
	
	/**
	* Get the index of the song to play after the current one, according to the repeat mode.
	*
	* @return 'index' or '-1' if there is none
	*/
	public int successorIndex() {
		int successor = -1;
		switch (repeatMode) {
			case REPEAT_OFF :
				// With repeat off, the last song has no successor, so -1 is returned.
				if(!isLastSong()) { successor = getNextSongIndex(); }
				break;
			case REPEAT_ONE :
				successor = getSongIndex();
				break;
			case REPEAT_ALL :
				successor = getNextSongIndex();
				break;
		}
		return successor;
	}

	/**
	* Shuffle or sort the play order list according to the shuffle mode.
	*/
	public void doShuffle() {
		int preShuffle = shuffleMode;
		playOrderListShuffle(preShuffle, MANUAL_SHUFFLE);
	}

	/*
	* Shuffle the play order list, or sort it when shuffle is off
	*/
	public void playOrderListShuffle(int aShuffleMode, int aAutoShuffleMode) {
		if(aShuffleMode == SHUFFLE_ON) {
			listShuffle(getPlayOrderList(), aAutoShuffleMode);
		} else {
			// The playing title is captured before sorting so its new position can be found again
			// afterwards.
			long id = getTitleIdAt(getSongIndex());
			/* Sort output when the shuffle mode is off */
			Arrays.sort(getPlayOrderList());
			int pos = getSongIndexAt(id);
			setSongIndex(pos);
			provider.d(LOGTAG, "list sorted. play index changed to No." + pos);
		}
	}

	private void listShuffle(Integer[] array, int aAutoShuffleMode) {
		if(array.length <= 1) {
			return;
		}

		int i = 0;
		// Arrays.asList is backed by the array, so shuffling and swapping the list reorder
		// playOrderList itself.
		List listWork = Arrays.asList(array);
		// This is read before the shuffle, while songIndex still points at the playing entry.
		int nowPlayingOrder = array[getSongIndex()];
		Collections.shuffle(listWork);
		if(aAutoShuffleMode == MANUAL_SHUFFLE) {
			// The playing song is swapped to position 0 and the index reset to match, so playback
			// continues unbroken.
			Collections.swap(listWork, 0, listWork.indexOf(nowPlayingOrder));
			setSongIndex(0);
		}

		provider.v(LOGTAG,"---- ListShuffle ----");
		for(i = 0; i < array.length; i++) {
			provider.v(LOGTAG,"No." + i + " = play No." + array[i]);
		}
		provider.v(LOGTAG,"--------------------");
	}



	
	/**
	* Store the selection criterion of the current play list.
	*
	*/
	public void setCriterion(long aPlaylist, long aAlbum, long aArtist, long aGenre, long aTitle) {

		storeTitleId = aTitle;
		storeArtistId = aArtist;
		storeAlbumId = aAlbum;
		storeGenreId = aGenre;
		storePlaylistId = aPlaylist;
	}
	
	public long getTitleIdAt(int aNo) {
		
		Integer[] order = getPlayOrderList();
		// Out-of-range or missing order yields title 0 rather than throwing.
		if (order == null || aNo < 0 || aNo >= order.length) {
			return 0;
		}
		return getNowSongsList()[getPlayOrderList()[aNo]];
	}
	
	/**
	* Store the playing info to the storage file.
	*/
	public void save() {
		StringBuilder sb = new StringBuilder();
		// Line format, comma separated: title criterion, artist, album, genre, playlist, playing
		// title, position, repeat, shuffle. load reads the fields in this order.
		sb.append(storeTitleId)
		.append("," + storeArtistId)
		.append("," + storeAlbumId)
		.append("," + storeGenreId)
		.append("," + storePlaylistId)
		.append("," + getTitleIdAt(getSongIndex()))
		.append("," + currentPosition)
		.append("," + repeatMode)
		.append("," + shuffleMode);

		BufferedWriter fileWriter = null;
		try {
			File file = new File(provider.getStoragePath());
			// Only the direct parent is created; deeper missing directories make the write fail
			// with IOException.
			file.getParentFile().mkdir();
			fileWriter = new BufferedWriter(new FileWriter(file, false));
			fileWriter.write(sb.toString());
		} catch (IOException e) {
			provider.e(LOGTAG, "ERROR: saving playinfo.dat failed. path:" + provider.getStoragePath());
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					//pass
				}
			}
		}
	}

	/**
	* Restore the playing info from the storage file.
	*/
	private void load() {
		BufferedReader fileReader = null;
		Long[] array = new Long[0];
		long title = -1;
		boolean ret = false;
		try {
			File file = new File(provider.getStoragePath());
			fileReader = new BufferedReader(new FileReader(file));
			String inStrLine = null;

			try {
				if(((inStrLine = fileReader.readLine()) != null) && inStrLine != "") {
					String[] strSeparate = inStrLine.split(",");
					
					// Seven fields are required; repeat and shuffle are read only if nine are
					// present.
					if (strSeparate.length >= 7) {
						long artist = Long.valueOf(strSeparate[1]);
						long album = Long.valueOf(strSeparate[2]);
						long genre = Long.valueOf(strSeparate[3]);
						long playlist = Long.valueOf(strSeparate[4]);
						// Field 0 is the title criterion used to select titles, while field 5 is
						// the title that was playing.
						long criterion = Long.valueOf(strSeparate[0]);
						title = Long.valueOf(strSeparate[5]);
						currentPosition = Integer.valueOf(strSeparate[6]);
						
						if (strSeparate.length >= 9) {
							
							repeatMode = Integer.valueOf(strSeparate[7]);
							shuffleMode = Integer.valueOf(strSeparate[8]);
						}
						
						array = provider.selectTitles(1,
								0, playlist, album, artist, genre, criterion);
						// Saved criteria that now match no titles count as a failed load, and the
						// defaults below are used.
						if(array.length > 0) {
							setCriterion(playlist, album, artist, genre, criterion);
							ret = true;
						}
					}
				}
			} catch (Exception e) {
				provider.w(LOGTAG, "playinfo.dat is unreadable or malformed.");
				ret = false;
			}
		} catch (Exception e) {
			/* the file could not be opened */
			provider.w(LOGTAG, "playinfo.dat is unreadable or malformed.");
			ret = false;
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					//pass
				}
			}
		}
        // The fallback selects with every criterion at -1, and resumes from position 0.
        if(ret == false) {
        	currentPosition = 0;
        	array = provider.selectTitles(1,
					0, -1, -1, -1, -1, -1);
			setCriterion(-1, -1, -1, -1, -1);
        }
        this.setPreSongsList(array);
    	// title stays -1 unless the file was parsed, which makes activation start at the first
    	// song.
    	this.activateSongList(title);
		
	}



}
