/*
 * Serves a text command protocol for music playback on Android. A request such as
 * "cmd=ls&category=album&count=20&offset=0" is split into fixed slots and dispatched on cmd. The
 * reply frame is serialized as UJBC or XML bytes, while artwork returns image bytes directly.
 * Listing commands page through MediaStore queries, and a title listing at offset 0 also becomes
 * Logic's pending song list. Playback goes through Logic for list position and play modes, and
 * through mediaControlCurrent, mpState, audio focus and a noisy-audio receiver for the player
 * itself. getInstance(Context) must run before any command; commands share this object's monitor,
 * and "listen" waits on it until a track change wakes it.
 */
package com.dalvavan.localplayback;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * One shared instance answers commands. It is also the object passed to Logic and to both player
 * implementations. The logging methods at the end forward to LPLog.
 */
public class LocalPlayback implements IMediaPlayerState, MediaProvider, IMediaPlayerResponse
{
	/** Log tag for LPM */
	private static final String LOGTAG = "UIEMP";

	private static final boolean DEBUG_UJML = false;

	/** Singleton */
	private static final LocalPlayback mp =  new LocalPlayback();

	/** This uses for initialize only once. */
	private static boolean sInitialized = false;

	/**
	 * Capability bits. While CAPS_RISTRICT_CONTROL_IN_PHONE_CALL is set, play, setpos, skiptoprev,
	 * skiptonext and the album skips answer "10" whenever the call state is not idle. initialize
	 * sets it only when a context is present, and pause and stop are never restricted.
	 */
	private int mCaps;
	/**
	 * Set once by getInstance(Context); used for system services, receiver registration, the
	 * storage path and filter initialisation.
	 */
	private Context context;
	/**
	 * Resolver behind every MediaStore query; null until getInstance(Context) fills it.
	 */
	private ContentResolver cr;
	private Logic logic;
	/**
	 * Filter instance. Its availability at initialize decides the starting player and
	 * fForceFallback, and the ioctl commands drive it.
	 */
	private IntelligentTune intelligenttune;

	/**
	 * Upper bound on entries in the artisttoprating reply; fewer artists give fewer entries.
	 */
	private static final int TOPRATE_ARTIST_MAX_NUM = 10;

	public static final int CAPS_NONE                        = 0x0000;
	/**
	 * The only capability bit defined; tested by masking mCaps.
	 */
	public static final int CAPS_RISTRICT_CONTROL_IN_PHONE_CALL = 0x0001;
	private static final String BUILD_REVISION = "0";
	private static final int VERSION_MAJOR = 1;
	private static final int VERSION_MINOR = 0;
	private static final int BUILD_VERSION = 0;

	static final long INEXISTENCE_ID = Long.MAX_VALUE;

	/**
	 * Status strings sent in status replies, chosen by playbackStatus from mpState and the stored
	 * position.
	 */
	static final String PLAYBACK_STATUS_PAUSED = "paused";
	static final String PLAYBACK_STATUS_PLAYING = "playing";
	static final String PLAYBACK_STATUS_STOPPED = "stopped";
	static final String PLAYBACK_STATUS_UNKNOWN = "unknown";

	/**
	 * Threshold for skiptoprev. A track played for less than 5 seconds goes back to the previous
	 * entry, and a longer one restarts. For example, 3.2 s goes back and 47 s restarts.
	 */
	private static final int SKIP_TO_PREV_THRESHOLD_SEC = 5;

	// player state; 0: stopped, 1: playing, 2: paused, 5: preparing, 6: error
	private int mpState = 0;

	/**
	 * Slot indices into the array built by getPostDataValue, one per recognised request key. Every
	 * slot defaults to "-1", so a missing key and an explicit -1 look the same to callers.
	 */
	public static final int CMD        = 0;
	public static final int CATEGORY   = 1;
	public static final int COUNT      = 2;
	public static final int OFFSET     = 3;
	public static final int TITLE      = 4;
	public static final int ARTIST     = 5;
	public static final int ALBUM      = 6;
	public static final int GENRE      = 7;
	public static final int PLAYLIST   = 8;
	public static final int POS          = 9;
	public static final int REPEAT      = 10;
	public static final int SHUFFLE     = 11;
	public static final int LISTINDEX   = 12;
	/**
	 * ID and TITLEID share slot 13, filled from the "id" key. Slot 17 has no key and always keeps
	 * "-1".
	 */
	public static final int ID          = 13;
	public static final int TITLEID     = 13;
	public static final int WIDTH       = 14;
	public static final int HEIGHT      = 15;
	public static final int FORMAT      = 16;
	public static final int PARAM1      = 18;
	public static final int PARAM2      = 19;
	/**
	 * Array length used by getPostDataValue; it must stay above the largest slot index, PARAM2 =
	 * 19.
	 */
	private static final int POST_CMD_MAX = 20;

	/**
	 * Two playlist layouts: MediaStore's own playlist tables, or the tables under
	 * PLAYLIST_URI_GALAXY.
	 */
	private static final int PLAYLIST_TYPE_ANDROID_STANDARD = 1;
	private static final int PLAYLIST_TYPE_GALAXY = 2;
	private static final String PLAYLIST_URI_GALAXY = "content://media/external/audio/music_playlists/";
	/**
	 * Column that identifies a title in media queries for each layout. Title ids exchanged with
	 * clients are values of this column, and playlist member rows prefix it with "audio".
	 */
	private static final String TITLE_FIELD_NAME_ANDROID_STANDARD = "_id";
	private static final String TITLE_FIELD_NAME_GALAXY = "_data_hashcode";

	/**
	 * Number of threads currently blocked in listen; it is only logged and never used to decide
	 * anything.
	 */
	private int numListening = 0;
	private TelephonyManager telephonyManager;

	private boolean isPlaySync = false;
	private String[] galaxyModelNames = {"SC-02B", "SC-02C", "SC-03D", "SC-04D", "ISW11SC"};
	/**
	 * Field initializers set the standard layout, but the constructor immediately overrides all
	 * three with the PLAYLIST_URI_GALAXY layout. initialize then decides which layout stays, and
	 * every playlist and title query reads these fields.
	 */
	private int playlistType = PLAYLIST_TYPE_ANDROID_STANDARD;
	private String titleFieldName = TITLE_FIELD_NAME_ANDROID_STANDARD;
	private Uri playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	private AudioManager audioManager;

	/**
	 * Builds the members URI for one playlist under the given layout. The standard layout uses
	 * MediaStore's members URI; the other uses PLAYLIST_URI_GALAXY + id + "/members", so id 12
	 * ends in "music_playlists/12/members". Any other type yields null.
	 */
	private Uri getTitlesInPlaylistURI(int playlistType, long playlistId) {

		Uri TitlesInPlaylistURI;

		if (playlistType == PLAYLIST_TYPE_ANDROID_STANDARD)
		{
			TitlesInPlaylistURI =
					MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		}
		else if (playlistType == PLAYLIST_TYPE_GALAXY)
		{
			TitlesInPlaylistURI =
					Uri.parse(PLAYLIST_URI_GALAXY + playlistId + "/members");
		}
		else
		{
			TitlesInPlaylistURI = null;
		}

		return TitlesInPlaylistURI;
	}

	private int getPlaylistType() {

		for (String model: galaxyModelNames) {

			if (Build.MODEL.compareToIgnoreCase(model) == 0)
			{
				return PLAYLIST_TYPE_GALAXY;
			}
		}

		return PLAYLIST_TYPE_ANDROID_STANDARD;
	}

	/**
	 * Runs once, when the static field is initialized; context and cr stay null until
	 * getInstance(Context) fills them.
	 */
	public LocalPlayback(){
		// start with the Galaxy layout; initialize() falls back to the standard one if it is unusable
		playlistType = PLAYLIST_TYPE_GALAXY;
		titleFieldName = TITLE_FIELD_NAME_GALAXY;
		playlistURI = Uri.parse(PLAYLIST_URI_GALAXY);
	}

	/**
	 * Returns the shared instance without setting it up; processCommand answers null until
	 * getInstance(Context) has run once.
	 */
	public static LocalPlayback getInstance(){
		LPLog.d(LOGTAG, "called getInstance() musicplayer lib");
		return mp;
	}

	/**
	 * Only the first call stores the context and resolver and runs initialize; later contexts are
	 * ignored. sInitialized flips only after initialize returns, so if initialize throws, the next
	 * call tries again. Synchronized so that two first callers cannot both initialize.
	 */
	public static synchronized LocalPlayback getInstance(Context context) {

		LPLog.d(LOGTAG, "called getInstance() and set Context");
		if (!sInitialized) {
			mp.context = context;
			mp.cr = context.getContentResolver();
			mp.initialize();
			sInitialized = true;
		}
		return mp;
	}

	/**
	 * Player currently driving playback. initialize sets it, mpControl_play replaces the native
	 * player with the OS one after a failed start, and ioctl 9998 can switch it.
	 */
	private IMediaPlayerControl mediaControlCurrent = null;
	/**
	 * True when the filter was unavailable at initialize; ioctl 9998 then refuses to switch to the
	 * native player.
	 */
	private boolean fForceFallback = false;

	/**
	 * Probes playlistURI to decide the playlist layout, then creates Logic and picks the player.
	 * An empty result, an IllegalStateException or an UnsupportedOperationException all move a
	 * PLAYLIST_TYPE_GALAXY setup to the standard MediaStore layout with "_id" as the title field.
	 * A non-empty probe keeps the constructor's layout.
	 */
	public void initialize() {
		// Without a context, mCaps stays CAPS_NONE and telephonyManager stays null, so
		// isPhoneStateIdle always reports idle.
		if(context != null){
			mCaps = CAPS_RISTRICT_CONTROL_IN_PHONE_CALL;
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		}

		try {
			Cursor mCursor = cr.query(playlistURI, null, null, null, null);
			int count = 0;
			if(mCursor!=null){
				count = mCursor.getCount();
				mCursor.close();
			}

			// An empty table also triggers the fallback, so a device whose PLAYLIST_URI_GALAXY
			// table exists but holds no rows still ends up on the standard layout.
			if (count==0){
				LPLog.d(LOGTAG,"this playlists uris not have playlistId");
				if (playlistType == PLAYLIST_TYPE_GALAXY)
				{
					playlistType = PLAYLIST_TYPE_ANDROID_STANDARD;
					titleFieldName = TITLE_FIELD_NAME_ANDROID_STANDARD;
					playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
				}
			}
		}catch (IllegalStateException e) {
			LPLog.d(LOGTAG, "playlist\uff53 uri\u3000is not exist. msg:"+e.getMessage());
			if (playlistType == PLAYLIST_TYPE_GALAXY)
			{
				playlistType = PLAYLIST_TYPE_ANDROID_STANDARD;
				titleFieldName = TITLE_FIELD_NAME_ANDROID_STANDARD;
				playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			}
		}catch (UnsupportedOperationException e) {
			LPLog.d(LOGTAG, "playlist\uff53 uri\u3000is not exist. msg" + e.getMessage());
			if (playlistType == PLAYLIST_TYPE_GALAXY)
			{
				playlistType = PLAYLIST_TYPE_ANDROID_STANDARD;
				titleFieldName = TITLE_FIELD_NAME_ANDROID_STANDARD;
				playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			}
		}

		LPLog.d(LOGTAG, "decided fieldname=" + titleFieldName);
		LPLog.d(LOGTAG, "decided URI=" + playlistURI);
		LPLog.d(LOGTAG, "decided Type=" + playlistType);

		// Created only after the layout is settled. Logic receives this object, whose selectTitles
		// reads titleFieldName and playlistType.
		logic = new Logic(this);

		LPLog.d(LOGTAG,"BUILD.VERSION.RELEASE=" + Build.VERSION.RELEASE);
		LPLog.d(LOGTAG,"BUILD.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		LPLog.d(LOGTAG,"BUILD.DEVICE=" + Build.DEVICE);
		LPLog.d(LOGTAG,"BUILD.MODEL=" + Build.MODEL);
		LPLog.d(LOGTAG,"Build.MANUFACTURER=" + Build.MANUFACTURER);

		intelligenttune = IntelligentTune.getInstance();
		// The native player is chosen only when the filter is available. Otherwise the OS player
		// is used, and fForceFallback keeps ioctl 9998 from switching back to native later.
		if (intelligenttune.isAvailable()) {
			fForceFallback = false;
			setMediaControl("native");
		}
		else {
			fForceFallback = true;
			setMediaControl("os");
		}
	}

	/**
	 * Replaces the active player by name; any other string leaves it unchanged. The previous
	 * player is not stopped here, so the 9998 ioctl stops playback before switching, and
	 * mpControl_play retries on the new player straight away.
	 */
	private void setMediaControl(String media) {
		if (media.equals("native")) {
			Log.d(LOGTAG, "mediaControl=native");
			mediaControlCurrent = MediaPlayerNative.getInstance(this);
		} else if (media.equals("os")) {
			Log.d(LOGTAG, "mediaControl=os");
			mediaControlCurrent = MediaPlayerAndroid.getInstance(this);
		}
	}

	/**
	 * Public, and the player implementations are given this object, so mpState can change from
	 * outside this class as well as from the mpControl methods.
	 */
	public void setState(int state) {
		mpState = state;
	}

	public int getState() {
		return mpState;
	}

	public void setSyncPlay(boolean isPlaySync) {
		this.isPlaySync = isPlaySync;
	}

	/**
	 * Entry point for raw requests, serialized with every other command on this object's monitor.
	 * Answers null when the instance was not set up, when parsing fails or cmd is empty, or when
	 * serialization throws.
	 */
	public synchronized byte[] processCommand(String s) {
		LPLog.i(LOGTAG, "processCommand: ["+s+"]");

		if (!sInitialized) {
			LPLog.e(LOGTAG,
				"ERROR: LocalPlayback is not initialized. should call getInstance(Context)");
			return null;
		}
		// A command arriving during preparation (state 5) is only logged and still runs.
		if (mpState == 5) {
			LPLog.w(LOGTAG, "processCommand: prepareAsync might take too long.");
		}

		// Whitespace around the request is trimmed before splitting, so a trailing newline does
		// not end up inside the last value.
		String[] data = getPostDataValue(s.trim());

		// invalid format
		if (data == null || data[CMD] == null || data[CMD].equals("")) {
			LPLog.e(LOGTAG, "ERROR: cmd is null or nothing");
			return null;
		}

		// Artwork skips the response frame. The album, w and h keys give the album id and target
		// size, and the image bytes are returned directly; an empty array means no art was found.
		if (data[CMD].equals("artwork")) {
			long album_id = Long.valueOf(data[ALBUM]);
			int w = Integer.valueOf(data[WIDTH]);
			int h = Integer.valueOf(data[HEIGHT]);
			String format = data[FORMAT];
			return getArtwork(album_id, w, h, format);
		} else {
			// Every other command builds a frame and serializes it by the format key. "ujbc" gives
			// UJBC; anything else, including an absent key ("-1"), gives XML.
			return arrayDataSetToBytes(processCommand(data), data[FORMAT]); // xml or ujbc
		}
	}

	/**
	 * Dispatches on the cmd slot with exact, case-sensitive matches and reads arguments from fixed
	 * slots. Unknown commands answer "6", with the command text as the XML Command value. Public
	 * so callers can pass an already parsed array and get the frame itself.
	 */
	public synchronized ArrayDataSetGenerator processCommand(String[] data) {
		if (data[CMD].equals("ls")) {
			return getListInfo(data);
		} else if(data[CMD].equals("listen")) {
			return listen();
		} else if(data[CMD].equals("setpos")) {
			return setPos(data[POS]);
		} else if(data[CMD].equals("skiptoprev")) {
			return skipToPrev();
		} else if(data[CMD].equals("skiptonext")) {
			return skipToNext();
		} else if(data[CMD].equals("albumprev")) {
			return albumPrev();
		} else if(data[CMD].equals("albumnext")) {
			return albumNext();
		} else if(data[CMD].equals("pause")) {
			return pause();
		} else if(data[CMD].equals("play")) {
			// A title of "-1", which is also what an absent title key yields, resumes instead of
			// starting a specific title.
			return play(data[TITLE]);
		} else if(data[CMD].equals("stop")) {
			return stop();
		} else if(data[CMD].equals("playbackstatus")) {
			return getPlaybackStatus();
		} else if(data[CMD].equals("metadata")) {
			return getMetadata(data[TITLE]);
		} else if(data[CMD].equals("playbackmode")) {
			return playbackMode(data[REPEAT], data[SHUFFLE]);
		} else if(data[CMD].equals("version")) {
		    return getVersion();
		} else if(data[CMD].equals("enablefilter")) {
			// The cmd text itself is passed as both the frame signature and the Command value.
			return setIntelligentTuneFilter(data[CMD], true);
		} else if(data[CMD].equals("disablefilter")) {
			return setIntelligentTuneFilter(data[CMD], false);
	    } else if(data[CMD].equals("ioctlfilter")) {
	    	// The sub-command is selected by param1; the filter id comes from the "id" key.
	    	return ioctlIntelligentTuneFilter(data[CMD], data[ID], data[PARAM1], data[PARAM2]);
	    } else {
			LPLog.e(LOGTAG, "ERROR: invalid cmd = " + data[CMD] );
			return makeResponse("6",
								"invalid cmd",
								data[CMD]);
	    }
	}

	/**
	 * Parses "k1=v1&k2=v2" into POST_CMD_MAX slots preset to "-1". Values are used as they appear,
	 * without URL decoding. A later duplicate key overwrites an earlier one, and unknown keys are
	 * logged and dropped. For example, "cmd=ls&category=album&count=20" sets slots 0, 1 and 2 to
	 * "ls", "album" and "20" and leaves offset at "-1".
	 */
	public String[] getPostDataValue(String PostData){
		String[] sPostData = PostData.split("&");
		String[] retVal = new String[POST_CMD_MAX];
		String[] val;
		int len = sPostData.length;
		for(int i = 0; i < retVal.length; i++) {
			retVal[i] = "-1";
		}
		for (int i = 0; i < len; i++){
			// split("=") keeps only the text up to a second '=' in a value. A recognised key with
			// no value, such as "cmd=" or "cmd", yields a one-element array, so val[1] throws and
			// the whole request parses to null.
			val = sPostData[i].split("=");
			try{
				if(val[0].equals("cmd")){
					retVal[CMD] = val[1];
				}else if(val[0].equals("category")){
					retVal[CATEGORY] = val[1];
				}else if(val[0].equals("count")){
					retVal[COUNT] = val[1];
				}else if(val[0].equals("offset")){
					retVal[OFFSET] = val[1];
				}else if(val[0].equals("title")){
					retVal[TITLE] = val[1];
				}else if(val[0].equals("artist")){
					retVal[ARTIST] = val[1];
				}else if(val[0].equals("album")){
					retVal[ALBUM] = val[1];
				}else if(val[0].equals("genre")){
					retVal[GENRE] = val[1];
				}else if(val[0].equals("playlist")){
					retVal[PLAYLIST] = val[1];
				}else if(val[0].equals("pos")){
					retVal[POS] = val[1];
				}else if(val[0].equals("repeat")) {
					retVal[REPEAT] = val[1];
				}else if(val[0].equals("shuffle")) {
					retVal[SHUFFLE] = val[1];
				}else if(val[0].equals("listindex")) {
					retVal[LISTINDEX] = val[1];
				}else if(val[0].equals("id")) {
					retVal[ID] = val[1];
				}else if(val[0].equals("w")) {
					retVal[WIDTH] = val[1];
				}else if(val[0].equals("h")) {
					retVal[HEIGHT] = val[1];
				}else if(val[0].equals("format")) {
					retVal[FORMAT] = val[1];
				}else if(val[0].equals("param1")) {
					retVal[PARAM1] = val[1];
				}else if(val[0].equals("param2")) {
					retVal[PARAM2] = val[1];
				} else {
					LPLog.w(LOGTAG, "getPostDataValue ignores [" + sPostData[i] + "]");
				}
			}catch(ArrayIndexOutOfBoundsException e){
				LPLog.e(LOGTAG,"ERROR: Unknown command is received.");
				return null;
			}
		}
		return retVal;
	}

	private ArrayDataSetGenerator getPlaybackStatus(){
		return makeResponsePlaybackStatus("playbackstatus");
	}

	/**
	 * Only "current" and "next" are recognised; any other title value, including "-1", gives
	 * "metadata_prev". The signature is the only thing that varies. The reply always describes
	 * Logic's current title, because makeResponseMetadata looks up getCurrentTitleId and receives
	 * the current index.
	 */
	private ArrayDataSetGenerator getMetadata(String title){
		String signature;

		if (title.equals("current")){
			signature = "metadata_current";
		}else if (title.equals("next")){
			signature = "metadata_next";
		}else {
			signature = "metadata_prev";
		}
		return makeResponseMetadata(signature, logic.getSongIndex());
	}

	/**
	 * Single-entry cache of the last title found by getMetdataWithID, keyed by its "_id" value.
	 * Fallback maps for missing titles are never stored.
	 */
	private HashMap<String, String> _lastMetadata;

	/**
	 * Returns a title's fields as strings, looking it up by titleFieldName, so titleID is a value
	 * of that column. Every field starts as "0", which is what callers see for a missing title or
	 * a null column; mpControl_play treats a "_data" of "0" as unplayable. "media_id", the
	 * MediaStore row id used to open the file, exists only when a row was found.
	 */
	public HashMap<String, String> getMetdataWithID(long titleID){

		// Repeated lookups of the same title, such as status polling, reuse the cached map without
		// querying.
		if(_lastMetadata != null && Long.parseLong(_lastMetadata.get("_id")) == titleID){
			LPLog.i(LOGTAG, "getMetdataWithID: Use cached titleID = " + titleID);
			return _lastMetadata;
		}

		HashMap<String, String> retVal = new HashMap<String, String>();
		String param = Long.toString(titleID);
		retVal.put("_id", Long.toString(titleID));
		retVal.put("_data","0");
		retVal.put("title","0");
		retVal.put("album_id","0");
		retVal.put("album","0");
		retVal.put("artist_id","0");
		retVal.put("artist","0");
		retVal.put("duration","0");
		retVal.put("titleIndexOfAlbum","0");
		String where = titleFieldName + "=?";
		String[] param_arr = new String[1];
		param_arr[0] = param;
		int titleIndexOfAlbum;

		Cursor mCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, param_arr, null);
		if(mCursor == null) {
			LPLog.e(LOGTAG, "Media query failed! titleID: " + titleID);
			return retVal;
		}

		if(mCursor.getCount() <= 0) {
			LPLog.e(LOGTAG, "Title is not found! titleID: " + titleID);
			if (mCursor != null) {
				mCursor.close();
			}
			return retVal;
		}

		// Only the first matching row is used.
		mCursor.moveToFirst();
		// media row id
		retVal.put("media_id", Long.toString(mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media._ID))));
		// data
		String data = mCursor.getString(mCursor.getColumnIndex("_data"));
		if(data != null) retVal.put("_data", data);
		if(data != null) LPLog.d(LOGTAG, "data=" + data);
		// title
		String title = mCursor.getString(mCursor.getColumnIndex("title"));
		if(title != null) retVal.put("title", title);
		// album_id
		String al_id = Long.toString(mCursor.getLong(mCursor.getColumnIndex("album_id")));
		if(al_id != null) retVal.put("album_id", al_id);
		// album
		String album = mCursor.getString(mCursor.getColumnIndex("album"));
		if(album != null) retVal.put("album",album);
		// artist_id
		String at_id = Long.toString(mCursor.getLong(mCursor.getColumnIndex("artist_id")));
		if(at_id != null) retVal.put("artist_id",at_id);
		// artist
		String artist = mCursor.getString(mCursor.getColumnIndex("artist"));
		if(artist != null) retVal.put("artist",artist);
		// duration
		String duration = Long.toString(mCursor.getLong(mCursor.getColumnIndex("duration")) / 1000);
		// Duration is stored in milliseconds and reported in whole seconds by integer division, so
		// 215999 becomes "215".
		if(duration != null) retVal.put("duration",duration);
		// titleIndexOfAlbum
		titleIndexOfAlbum = getTitleIndexOfAlbum(titleID);
		// Zero-based position of the title in its album's track order, or -1 if that lookup
		// failed.
		retVal.put("titleIndexOfAlbum", Integer.toString(titleIndexOfAlbum));

		_lastMetadata = retVal;

		if (mCursor != null) {
			mCursor.close();
		}

		return retVal;
	}

	/**
	 * Only the XML map is filled; no UJBC fields are added to this frame.
	 */
	private ArrayDataSetGenerator getVersion() {

		// Make response.
		ArrayDataSetGenerator dataframe = new ArrayDataSetGenerator("version");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Command", "Version");
		map.put("ResponseCode", "0");
		String mVersion = VERSION_MAJOR + "." + VERSION_MINOR + "." + BUILD_REVISION + "." + BUILD_VERSION;
		map.put("Version", mVersion);
		dataframe.setDataForXml(map);
		return dataframe;
	}

	/**
	 * Current position in seconds. In states 0, 3 and 6 the player is not asked, and Logic's
	 * stored position is used instead: pause sets it, stop resets it to 0, and setpos sets it
	 * while stopped. Otherwise the active player reports the position. Milliseconds are divided by
	 * 1000.0, so 83500 becomes 83.5.
	 */
	private double currentPlaybackTime(){
		int CDRTN = 0;
		int state = getState();
		if(state == 0 || state == 3 || state == 6 ){
			CDRTN = logic.getCurrentPosition();
		}else{
			CDRTN = mediaControlCurrent.getCurrentPosition();
		}

		return CDRTN / 1000.0;
	}

	/**
	 * Maps mpState and the position to a status. In state 0 or 3, a stored position above 0.00001
	 * s reads as "paused" (for example after setpos while stopped), and zero reads as "stopped".
	 * State 2 is paused, 1 and 5 report playing, and any other state, such as 4 or 6, is unknown.
	 */
	private String playbackStatus(double drt){
		String status = "";
		int state = getState();

		if(state == 0 || state == 3){
			if(Math.abs(drt) > 0.00001){
				status = PLAYBACK_STATUS_PAUSED;
			}else{
				status = PLAYBACK_STATUS_STOPPED;
			}
		}else if(state == 2){
			status = PLAYBACK_STATUS_PAUSED;
		}else if(state == 1){
			status = PLAYBACK_STATUS_PLAYING;
		}else if(state == 5){
			status = PLAYBACK_STATUS_PLAYING;
		}else{
			status = PLAYBACK_STATUS_UNKNOWN;
		}
		return status;
	}

	/**
	 * Fills both representations from one snapshot. The flat UJBC keys truncate the time to whole
	 * seconds, so 83.5 becomes "83"; the nested XML map under "PlaybackStatus" keeps the double.
	 */
	private ArrayDataSetGenerator makeResponsePlaybackStatus(String signature)
	{
		String shuffle = logic.shuffleString();
		String repeat = logic.repeatString();
		double cdrt = currentPlaybackTime();
		String playbackstatus = playbackStatus(cdrt);

		LPLog.v(LOGTAG, "STATE:" + playbackstatus);
		LPLog.v(LOGTAG, "C_DRT:" + cdrt);
		LPLog.v(LOGTAG, "SHFFL:" + shuffle);
		LPLog.v(LOGTAG, "REPET:" + repeat);
		LPLog.v(LOGTAG, "--------------------------------");

		// Make response.
		ArrayDataSetGenerator dataframe = new ArrayDataSetGenerator(signature);

		dataframe.add("PlaybackStatus" + ".ResponseCode", new String[]{"0"});

		dataframe.add("PlaybackStatus" + ".State", new String[]{playbackstatus});
		dataframe.add("PlaybackStatus" + ".CurrentPlaybackTime", new String[]{Integer.toString((int)cdrt)});
		dataframe.add("PlaybackStatus" + ".Shuffle", new String[]{shuffle});
		dataframe.add("PlaybackStatus" + ".Repeat", new String[]{repeat});

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Command", "PlaybackStatus");
		map.put("ResponseCode", "0");
		Map<String, Object>  pbs = new HashMap<String, Object>();
		map.put("PlaybackStatus", pbs);
		pbs.put("State", playbackstatus);
		pbs.put("CurrentPlaybackTime", cdrt);
		pbs.put("Repeat", repeat);
		pbs.put("Shuffle", shuffle);
		dataframe.setDataForXml(map);

		LPLog.i(LOGTAG, "makePlaybackStatus: signature = " + signature);
		return dataframe;
	}

	/**
	 * Describes Logic's current title; songindex only decides the reported position. When it
	 * equals Logic's index, the position comes from Logic in states 0, 3 and 6, or from the player
	 * otherwise; any other index reports 0. UJBC time is truncated to whole seconds while the XML
	 * map keeps the double.
	 */
	private ArrayDataSetGenerator makeResponseMetadata(String signature, int songindex)
	{
		String TL_ID = "";
		String TITLE = "";
		String AL_ID = "";
		String ALBUM = "";
		String AT_ID = "";
		String ARTIS = "";
		String DRATN = "";
		String ALIDX = "";
		String shuffle = logic.shuffleString();
		String repeat = logic.repeatString();

		HashMap<String, String> map = getMetdataWithID(logic.getCurrentTitleId());

		double cdrt;
		int mCDRTN;
		if(songindex == logic.getSongIndex()) {
			if(mpState == 0 || mpState == 3 || mpState == 6){
				mCDRTN = logic.getCurrentPosition();
			}else{
				mCDRTN = mediaControlCurrent.getCurrentPosition();
			}
		} else {
			mCDRTN = 0;
		}


		if(map != null) {
			TITLE = map.get("title");
			TL_ID = map.get("_id");
			AT_ID = map.get("artist_id");
			ARTIS = map.get("artist");
			AL_ID = map.get("album_id");
			ALBUM = map.get("album");
			DRATN = map.get("duration");
			ALIDX = map.get("titleIndexOfAlbum");
		}

		cdrt = mCDRTN / 1000.0;

		LPLog.v(LOGTAG, "idx." + songindex);
		LPLog.v(LOGTAG, "TL_ID:" + TL_ID);
		LPLog.v(LOGTAG, "TITLE:" + TITLE);
		LPLog.v(LOGTAG, "AL_ID:" + AL_ID);
		LPLog.v(LOGTAG, "ALBUM:" + ALBUM);
		LPLog.v(LOGTAG, "AT_ID:" + AT_ID);
		LPLog.v(LOGTAG, "ARTIS:" + ARTIS);
		LPLog.v(LOGTAG, "DRATN:" + DRATN);
		LPLog.v(LOGTAG, "C_DRT:" + cdrt);
		LPLog.v(LOGTAG, "ALIDX:" + ALIDX);
		LPLog.v(LOGTAG, "SHFFL:" + shuffle);
		LPLog.v(LOGTAG, "REPET:" + repeat);
		LPLog.v(LOGTAG, "--------------------------------");

		// Make response.
		ArrayDataSetGenerator dataframe = new ArrayDataSetGenerator(signature);

		dataframe.add("SongMetadata" + ".ResponseCode", new String[]{"0"});

		dataframe.add("SongMetadata" + ".TitleID", new String[]{TL_ID});
		dataframe.add("SongMetadata" + ".TitleName", new String[]{TITLE});
		dataframe.add("SongMetadata" + ".AlbumID", new String[]{AL_ID});
		dataframe.add("SongMetadata" + ".AlbumName", new String[]{ALBUM});
		dataframe.add("SongMetadata" + ".ArtistID", new String[]{AT_ID});
		dataframe.add("SongMetadata" + ".ArtistName", new String[]{ARTIS});
		dataframe.add("SongMetadata" + ".Duration", new String[]{DRATN});
		dataframe.add("SongMetadata" + ".CurrentPlaybackTime", new String[]{Integer.toString((int)cdrt)});
		dataframe.add("SongMetadata" + ".TitleIndexOfAlbum", new String[]{ALIDX});
		dataframe.add("SongMetadata" + ".Shuffle", new String[]{shuffle});
		dataframe.add("SongMetadata" + ".Repeat", new String[]{repeat});

		Map<String, Object> mapdata = new HashMap<String, Object>();
		mapdata.put("Command", "SongMetadata");
		mapdata.put("ResponseCode", "0");
		Map<String, Object>  pbs = new HashMap<String, Object>();
		mapdata.put("SongMetadata", pbs);
		pbs.put("TitleID", map.get("_id"));
		pbs.put("TitleName", map.get("title"));
		pbs.put("AlbumID", map.get("album_id"));
		pbs.put("AlbumName", map.get("album"));
		pbs.put("ArtistID", map.get("artist_id"));
		pbs.put("ArtistName", map.get("artist"));
		pbs.put("Duration", map.get("duration"));
		pbs.put("CurrentPlaybackTime", cdrt);
		pbs.put("TitleIndexOfAlbum", map.get("titleIndexOfAlbum"));
		pbs.put("Repeat", repeat);
		pbs.put("Shuffle", shuffle);
		dataframe.setDataForXml(mapdata);

		LPLog.i(LOGTAG, "makeResponseMetadata: signature = " + signature
				+ ", titleId = " + map.get("_id") + ", title = " + map.get("title"));
		return dataframe;
	}

	/**
	 * Routes ls by category. count and offset must parse as ints, otherwise the reply is "6" with
	 * a per-category signature; an absent one parses as -1. Absent id filters arrive as -1, which
	 * the list methods ignore because they test for values above 0. Non-numeric filters become
	 * Long.MAX_VALUE through parseLong.
	 */
	public ArrayDataSetGenerator getListInfo(String[] postData){
		ArrayDataSetGenerator retVal = null;
		String cat = postData[CATEGORY];
		if(cat.equals("playlist")){
			try{
				retVal=getPlaylist(Integer.valueOf(postData[COUNT]),Integer.valueOf(postData[OFFSET]));
			}catch(NumberFormatException e){
				return makeResponse("6", "ls_playlist" , "Playlist");
			}
		}else if(cat.equals("genre")){
			try{
				retVal=getGenres(Integer.valueOf(postData[COUNT]),Integer.valueOf(postData[OFFSET]));
			}catch(NumberFormatException e){
				return makeResponse("6", "ls_genre", "Genre");
			}
		}else if(cat.equals("artist")){
			try{
				retVal=getArtists(Integer.valueOf(postData[COUNT]),Integer.valueOf(postData[OFFSET]),parseLong(postData[GENRE], Long.MAX_VALUE));
			}catch(NumberFormatException e){
				return makeResponse("6", "ls_artist", "Artist");
			}
		}else if(cat.equals("album")){
			try{
				retVal=getAlbums(Integer.valueOf(postData[COUNT]),Integer.valueOf(postData[OFFSET]),parseLong(postData[ARTIST], Long.MAX_VALUE), parseLong(postData[GENRE], Long.MAX_VALUE));
			} catch(NumberFormatException e){
				return makeResponse("6", "ls_album", "Album");
			}
		}else if(cat.equals("title")){
			try{
				retVal=getTitles(Integer.valueOf(postData[COUNT]),Integer.valueOf(postData[OFFSET]),
						parseLong(postData[PLAYLIST], Long.MAX_VALUE), parseLong(postData[ALBUM], Long.MAX_VALUE),
						parseLong(postData[ARTIST], Long.MAX_VALUE), parseLong(postData[GENRE], Long.MAX_VALUE),
						parseLong(postData[TITLE], Long.MAX_VALUE));
			} catch(NumberFormatException e){
				return makeResponse("6", "ls_title", "MusicTrack");
			}
		}else if(cat.equals("artisttoprating")){
			// Takes no paging or filter arguments.
			retVal=getArtistTopRating();
		}else{
			LPLog.w(LOGTAG, "getListInfo: Unknown command received cmd=ls&category=?????");
			return makeResponse("6", "ls", "ls");
		}
		return retVal;
	}

	/**
	 * Runs inside synchronized processCommand, so wait() releases this object's monitor and other
	 * commands keep working while the caller is parked. It returns after any notifyAll from
	 * sendNotify_forListen, which play-by-id, skips, album skips, stop and track completion send.
	 * It then answers with the current metadata under signature "listen"; an interrupt answers
	 * "5".
	 */
	private ArrayDataSetGenerator listen()
	{
		++numListening;
		LPLog.d(LOGTAG, "listen beggining: numListened = " + numListening);
		try {
			this.wait();
		}
		catch (InterruptedException e) {
			--numListening;
			LPLog.e(LOGTAG, "ERROR: listen failed. exception = " + e);
			return makeResponse("5", "listen", "Listen");
		}
		--numListening;
		LPLog.i(LOGTAG, "listen: numListened = " + numListening
				+ ", songIndex = " + logic.getSongIndex());
		return makeResponseMetadata("listen", logic.getSongIndex());
	}

	/**
	 * pos is in seconds and may be fractional. The call restriction is checked before parsing, and
	 * a non-number answers "6". Negatives clamp to 0, and the value becomes milliseconds by
	 * truncation, so "12.3456" gives 12345. An absent pos ("-1") therefore seeks to the start.
	 */
	private ArrayDataSetGenerator setPos(String pos){

		double position;
		String retVal;

		if ((mCaps & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0 && !isPhoneStateIdle()) {
				return makeResponse("10",
						"setpos", "SetPosition");
		}
		try{
			position = Double.parseDouble(pos);
		}catch(NumberFormatException e){
			return makeResponse("6", "setpos", "SetPosition");
		}

		if (position < 0){
			position = 0;
		}
		retVal = mpControl_seek((int)(position * 1000));
		return makeResponse(retVal, "setpos", "SetPosition");

	}

	/**
	 * Goes to the previous list entry when stopped or under SKIP_TO_PREV_THRESHOLD_SEC into the
	 * track; otherwise it seeks to 0 and starts the current title again. In the restart case the
	 * reply carries the seek's code, which is always "0", not the result of playWithTitleId.
	 */
	private ArrayDataSetGenerator skipToPrev(){

		String retVal;
		if ((mCaps & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0 && !isPhoneStateIdle()) {
			return makeResponse("10",
					"skiptoprev", "SkipToPrev");
		}
		double drt = currentPlaybackTime();
		if(playbackStatus(drt) == PLAYBACK_STATUS_STOPPED ||
				(drt < SKIP_TO_PREV_THRESHOLD_SEC)){
			retVal = mpControl_prev();
		}else{
			retVal = mpControl_seek(0); //restart
			playWithTitleId(logic.getCurrentTitleId());
		}
		sendNotify_forListen();
		return makeResponse(retVal, "skiptoprev", "SkipToPrev");
	}

	/**
	 * Always moves on: mpControl_next stops the current track and plays Logic's next index.
	 * Listeners are woken even if starting fails.
	 */
	private ArrayDataSetGenerator skipToNext(){

		String retVal;
		if ((mCaps & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0 && !isPhoneStateIdle()) {
			return makeResponse("10",
					"skiptonext", "SkipToNext");
		}
		retVal = mpControl_next();
		sendNotify_forListen();
		return makeResponse(retVal, "skiptonext", "SkipToNext");
	}

	private ArrayDataSetGenerator albumPrev() {

		return skipAlbum(-1, "SkipToPrevAlbum");
	}

	private ArrayDataSetGenerator albumNext() {
		return skipAlbum(1, "SkipToNextAlbum");
	}

	/**
	 * Finds the current title's album, lists albums that have songs sorted by name, and steps from
	 * it in the given direction with wrap-around to the first album holding a music title. That
	 * album's titles become the pending list through getTitles, and its first title plays. With 5
	 * albums, current index 0 and direction -1, the first candidate is (0 - 1 + 5) % 5 = 4, the
	 * last album.
	 */
	private ArrayDataSetGenerator skipAlbum(int plusOrMinus, String signature) {
		if ((mCaps & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0 && !isPhoneStateIdle()) {
			return makeResponse("10",
					"album", signature);
		}

		long songId = logic.getCurrentTitleId();
		String[] param = { Long.toString(songId) };
		String where = titleFieldName + "=?";
		Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, param, null);
		if(c!=null&&c.getCount() >0 ) {
			c.moveToFirst();
			Long currentAlbumId = c.getLong(c.getColumnIndex("album_id"));
			LPLog.d(LOGTAG, "skipAlbum: current album id: "+currentAlbumId
					 + " name: " + c.getString(c.getColumnIndex("album")));
			if(c != null) {
				c.close();
			}
			//make list of albumId
			c = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, "numsongs>0", null, "album ASC");
			// One album or none leaves nowhere to go, so the reply is "1".
			if(c.getCount() <=1){
				LPLog.w(LOGTAG, "skipAlbum: There are only one or less albums");
				if(c != null) {
					c.close();
				}
				return makeResponse("1", "album", signature);
			}
			List<Long> aIds = new ArrayList<Long>();
			while(c.moveToNext()){
				aIds.add(c.getLong(c.getColumnIndex(MediaStore.Audio.Albums._ID)));
			}
			// At most count - 1 candidates are tried, so from a listed album every other album is
			// considered once, in stepping order.
			int currentAlbumIndex = aIds.indexOf(currentAlbumId);
			Long newAlbumId = -1L;
			for (int i = 1; i < c.getCount(); ++i) {
				Long candidateAlbumId = aIds.get((currentAlbumIndex + plusOrMinus * i + c.getCount()) % c.getCount());
				if (hasTitleInAlbum(candidateAlbumId)) {
					newAlbumId = candidateAlbumId;
					break;
				}
			}
			if(c!=null)c.close();
			//update current songs list
			if (newAlbumId == -1L) {
				// No candidate album holds a music title, so the reply is "1".
				LPLog.w(LOGTAG, "skipAlbum: no album with titles");
				return makeResponse("1", "album", signature);
			}
			LPLog.d(LOGTAG, "skipAlbum: new album id: " + newAlbumId);
			// Offset 0 makes the album's whole track-ordered list Logic's pending list; limit 1
			// keeps the unused reply frame small.
			getTitles(1, 0, -1L, newAlbumId, -1L, -1L, -1L);
			// First title of that album in track order; playWithTitleId then activates the pending
			// list at it.
			Long nextSong = logic.getPreSongsList()[0];
			String retVal = playWithTitleId(nextSong);
			sendNotify_forListen();
			return makeResponse(retVal, "album", signature);
		}else {
			LPLog.e(LOGTAG, "ERROR: skipAlbum: Media query failed! titleID: " + songId);
			return makeResponse("5", "album", signature);
		}
	}

	/**
	 * Uses the same album-only filter as listings, is_music>0 AND album_id=..., so an album
	 * holding only non-music audio counts as empty.
	 */
	private boolean hasTitleInAlbum(long albumId) {
		Cursor songs = query(1, 0, -1L, albumId, -1L, -1L, -1L);
		boolean hasTitles = songs.getCount() > 0;
		songs.close();
		return hasTitles;
	}

	/**
	 * mpControl_pause acts only in states 1 and 2 and otherwise still answers "0". On success the
	 * reply includes the player's position in seconds, unless the state is 6 or 0, where 0.0 is
	 * sent; any other code is reported as "5". UJBC time is truncated, and XML keeps the double.
	 */
	private ArrayDataSetGenerator pause() {
		String response = mpControl_pause();
		double pos = 0.0;
		if (response == "0") {
			if (mpState != 6 && mpState != 0)
				pos = mediaControlCurrent.getCurrentPosition() / 1000.0;
		}
		else {
			response = "5";
		}

		ArrayDataSetGenerator dataframe = new ArrayDataSetGenerator("pause");
		dataframe.add("PlayerControl.ResponseCode", new String[]{response});
		dataframe.add("SongMetadata.CurrentPlaybackTime", new String[]{Integer.toString((int)pos)});
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Command", "Pause");
		map.put("ResponseCode", response);
		map.put("CurrentPlaybackTime", pos);
		dataframe.setDataForXml(map);
		LPLog.d(LOGTAG, "pause return: response = " + response + " position = " + pos);
		return dataframe;
	}

	/**
	 * A parsed id of -1 resumes through playResume and does not wake listeners; any other id
	 * starts that title and wakes them. A non-number answers "6".
	 */
	private ArrayDataSetGenerator play(String title){

		if ((mCaps & CAPS_RISTRICT_CONTROL_IN_PHONE_CALL) != 0 && !isPhoneStateIdle()) {
			return makeResponse("10", "play", "Play");
		}
		String retVal;
		try{
			long id = Long.parseLong(title);
			if(id == -1){ // resume
				retVal = playResume();
			}else{
				retVal = playWithTitleId(id);
				sendNotify_forListen();
			}
		}catch(NumberFormatException e){
			return makeResponse("6", "play", "Play");
		}

		return makeResponse(retVal, "play", "Play");
	}

	private ArrayDataSetGenerator stop(){
		String retVal;

		retVal = mpControl_stop();

		// Listeners are woken so that a waiting listen sees the stop.
		sendNotify_forListen();

		return makeResponse(retVal, "stop", "Stop");
	}

	/**
	 * A "-1" value, which is also what an absent key yields, is passed to Logic as null; Logic's
	 * result string becomes the response code.
	 */
	private ArrayDataSetGenerator playbackMode(String repeat, String shuffle){
		String retval = logic.setPlayMode(repeat.equals("-1") ? null : repeat,
										shuffle.equals("-1") ? null : shuffle);
		return makeResponse(retval, "playbackmode", "SetPlaybackMode");
	}

	/**
	 * Pages the playlists, sorted by name, into a table and a matching XML list. Row 0 later holds
	 * the total, the offset and the count; rows 1 onward hold id and name. Any exception,
	 * including a null cursor, gives counts of -1 while the ResponseCode stays "0".
	 */
	private ArrayDataSetGenerator getPlaylist(int limit,int offset){

		Map<String, Object> mapdata = new HashMap<String, Object>(); /* for XML or JSON data storing*/
		mapdata.put("Command", "Playlist");
		mapdata.put("ResponseCode", "0");
		Map<String, Object> MAP;
		Cursor mCursor = null;
		MAP = new HashMap<String, Object>();
		mapdata.put("Playlists", MAP);

		LPLog.d(LOGTAG,"start get Playlist list");

		/* for UJML data storing */
		String[][] TListPlaylist;
		int[] s1 = new int[2];

		String id;
		String name;

		int counter = 0;
		try{
			mCursor = cr.query(playlistURI,null,null,null,"name ASC");
			int max = mCursor.getCount();

			List<Map<String, Object>> MAP2;
			MAP2 = new ArrayList<Map<String, Object>>();
			MAP.put("Playlist", MAP2);

			// Table rows are the entries plus the header row. For example, 25 playlists with limit
			// 10 and offset 20 fall in the second case: 25 - 20 + 1 = 6 rows for 5 entries. An
			// offset past the total makes the size negative, and the resulting exception ends in
			// the catch.
			if(max < limit){
				s1[0]=max-offset+1;
			}else if((max-offset)<limit){
				s1[0]=max-offset+1;
			}else{
				s1[0]=limit+1;
			}
			s1[1]=2;
			TListPlaylist=new String[s1[0]][s1[1]];
			// The cursor starts before the first row, so move(offset) lands on row offset - 1 and
			// the first moveToNext reads row offset.
			mCursor.move(offset);

			while(mCursor.moveToNext()){
				Long idLong;
				//get data
				name = mCursor.getString(mCursor.getColumnIndex("name"));
				idLong = mCursor.getLong(mCursor.getColumnIndex("_id"));
				id = Long.toString(idLong);

				Map<String, Object> t1;
				t1 = new HashMap<String, Object>();
				t1.put("ID", idLong);
				t1.put("Name", name);
				MAP2.add(t1);
				//set data
				TListPlaylist[counter+1][0]=id;
				TListPlaylist[counter+1][1]=name;

				LPLog.v(LOGTAG,"No."+counter+" | id="+id+" | "+name);
				counter++;
				// Stops after limit entries, so no rows beyond the table are written.
				if(counter>=limit) break;
			}
			if(mCursor!=null) mCursor.close();
			MAP.put("AllNumbers", max);
			MAP.put("Offset", offset);
			MAP.put("Number", counter);

			// Row 0 is replaced with three columns: the total, the offset and the number actually
			// returned.
			TListPlaylist[0]=new String[3];
			TListPlaylist[0][0]=Integer.toString(max);
			TListPlaylist[0][1]=Integer.toString(offset);
			TListPlaylist[0][2]=Integer.toString(counter);
			LPLog.d(LOGTAG, "Max="+TListPlaylist[0][0]+" offset="+TListPlaylist[0][1]+" cnt="+TListPlaylist[0][2]);

		}catch(Exception e){

			MAP.put("AllNumbers", -1);
			MAP.put("Offset", offset);
			MAP.put("Number", -1);
			TListPlaylist=new String[1][3];
			TListPlaylist[0][0]=Integer.toString(-1);
			TListPlaylist[0][1]=Integer.toString(offset);
			TListPlaylist[0][2]=Integer.toString(-1);
			LPLog.d(LOGTAG,"Error! Please check SD card mode.");
		}

		ArrayDataSetGenerator res = makeResponseList(TListPlaylist, "Playlist", "ls_playlist", mapdata);
		return res;
	}

	/**
	 * Same paging as getPlaylist, for genres with a non-null name sorted by name; a null cursor
	 * answers "7" instead.
	 */
	private ArrayDataSetGenerator getGenres(int limit,int offset){

		Map<String, Object> mapdata = new HashMap<String, Object>(); /* for XML or JSON data storing*/
		mapdata.put("Command", "Genre");
		mapdata.put("ResponseCode", "0");
		Map<String, Object> MAP;
		MAP = new HashMap<String, Object>();
		mapdata.put("Genres", MAP);
		Cursor mCursor = null;

		LPLog.d(LOGTAG,"start get Genres list");

		/* for UJML data storing */
		String[][] TList;
		int[] s1 = new int[2];
		String id;
		String name;
		int counter = 0;
		try{
			String where = MediaStore.Audio.Genres.NAME + " IS NOT NULL";
			mCursor = cr.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,  null, where, null, "name ASC");
			if(mCursor == null){
				LPLog.e(LOGTAG, "ERROR: getGenres: Media query failed!");
				return makeResponse("7", "Genre", "getGenre");
			}

			int max = mCursor.getCount();
			if(max < limit){
				s1[0]=max-offset+1;
			}else if((max-offset)<limit){
				s1[0]=max-offset+1;
			}else{
				s1[0]=limit+1;
			}
			s1[1]=2;
			TList=new String[s1[0]][s1[1]];
			List<Map<String, Object>> MAP2;
			MAP2 = new ArrayList<Map<String, Object>>();
			MAP.put("Genre", MAP2);
			mCursor.move(offset);

			while(mCursor.moveToNext()){
				//get data
				name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
				long idLong = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Genres._ID));
				id = Long.toString(idLong);

				Map<String, Object> t1;
				t1 = new HashMap<String, Object>();
				t1.put("ID", idLong);
				t1.put("Name", name);
				MAP2.add(t1);

				//set data
				TList[counter+1][0]=id;
				TList[counter+1][1]=name;

				LPLog.v(LOGTAG,"No."+counter+" | id="+id+" | "+name);
				counter++;
				if(counter>=limit) break;
			}
			if(mCursor!=null) mCursor.close();
			MAP.put("AllNumbers", max);
			MAP.put("Offset", offset);
			MAP.put("Number", counter);
			TList[0]=new String[3];
			TList[0][0]=Integer.toString(max);
			TList[0][1]=Integer.toString(offset);
			TList[0][2]=Integer.toString(counter);
			LPLog.d(LOGTAG,
				"Max="+TList[0][0]+" offset="+TList[0][1]+" cnt="+TList[0][2]);
		}catch(Exception e){

			MAP.put("AllNumbers", -1);
			MAP.put("Offset", offset);
			MAP.put("Number", -1);
			TList=new String[1][3];
			TList[0][0]=Integer.toString(-1);
			TList[0][1]=Integer.toString(offset);
			TList[0][2]=Integer.toString(-1);
			LPLog.d(LOGTAG,"Error! Please check SD card mode.");
		}

		ArrayDataSetGenerator res = makeResponseList(TList, "Genre", "ls_genre", mapdata);
		return res;

	}

	/**
	 * Same paging as the other lists, for artists sorted by name. A genreid above 0 first collects
	 * the distinct artist_id values of that genre's members and limits the artist query to those
	 * ids.
	 */
	private ArrayDataSetGenerator getArtists(int limit,int offset, long genreid){

		HashMap<String, Object> mapdata = new HashMap<String, Object>(); /* for XML or JSON data storing*/
		mapdata.put("Command", "Artist");
		mapdata.put("ResponseCode", "0");
		Map<String, Object> MAP;
		MAP = new HashMap<String, Object>();
		mapdata.put("Artists", MAP);

		LPLog.d(LOGTAG,"start get Artists list");

		/* for UJML data storing */
		String[][] TListArtist;
		int[] s1 = new int[2];
		String id;
		String name;

		int counter = 0;
		try{
			Cursor mCursor = null;
			String where = null;
			if(genreid > 0){
				mCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreid), null, null, null, "artist ASC");
				HashSet<String> match = new HashSet<String>();
				int l = 0;
				LPLog.v(LOGTAG,"++++ artist id get ++++");
				while(mCursor.moveToNext()){
					Long mid = mCursor.getLong(mCursor.getColumnIndex("artist_id"));
					match.add(Long.toString(mid));
					LPLog.v(LOGTAG,"No."+l+" | id="+mid);
					l++;
				}
				LPLog.v(LOGTAG,"+++++++++++++++++++++++");
				// Ids are joined as "_id=3 OR _id=7 OR ", and the trailing " OR " (4 characters)
				// is cut off. An empty set uses "_id=-1", which matches no artist.
				String[] iid = match.toArray(new String[0]);
				if(match.size() <= 0){
					// add false condition
					where = "_id=-1";
				}else{
					where = "";
					for(int i = 0;i < iid.length;i++){
						where = where + "_id=" + iid[i] + " OR ";
					}
					where = where.substring(0,where.length() - 4);
				}
				mCursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, where, null, "artist ASC");
			}else{
				where = null;
				mCursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, where, null, "artist ASC");
			}

			int max = mCursor.getCount();

			if(max < limit){
				s1[0]=max-offset+1;
			}else if((max-offset)<limit){
				s1[0]=max-offset+1;
			}else{
				s1[0]=limit+1;
			}
			s1[1]=2;
			TListArtist=new String[s1[0]][s1[1]];

			List<Map<String, Object>> MAP2;
			MAP2 = new ArrayList<Map<String, Object>>();
			MAP.put("Artist", MAP2);

			mCursor.move(offset);

			while(mCursor.moveToNext()){
				//get data
				name = mCursor.getString(mCursor.getColumnIndex("artist"));
				long idLong = mCursor.getLong(mCursor.getColumnIndex("_id"));
				id = Long.toString(idLong);

				Map<String, Object> t1;
				t1 = new HashMap<String, Object>();
				t1.put("ID", idLong);
				t1.put("Name", name);
				MAP2.add(t1);
				//set data
				TListArtist[counter+1][0]=id;
				TListArtist[counter+1][1]=name;

				LPLog.v(LOGTAG,"No."+counter+" | id="+id+" | "+name);
				counter++;
				if(counter>=limit) break;
			}
			if(mCursor!=null) mCursor.close();

			MAP.put("AllNumbers", max);
			MAP.put("Offset", offset);
			MAP.put("Number", counter);

			TListArtist[0]=new String[3];
			TListArtist[0][0]=Integer.toString(max);
			TListArtist[0][1]=Integer.toString(offset);
			TListArtist[0][2]=Integer.toString(counter);
			LPLog.d(LOGTAG,
				"Max="+TListArtist[0][0]+" offset="+TListArtist[0][1]+" cnt="+TListArtist[0][2]);

		}catch(Exception e){

			MAP.put("AllNumbers", -1);
			MAP.put("Offset", offset);
			MAP.put("Number", -1);

			TListArtist=new String[1][3];
			TListArtist[0][0]=Integer.toString(-1);
			TListArtist[0][1]=Integer.toString(offset);
			TListArtist[0][2]=Integer.toString(-1);
			LPLog.d(LOGTAG,"Error! Please check SD card mode.");
		}

		ArrayDataSetGenerator res = makeResponseList(TListArtist, "Artist", "ls_artist", mapdata);
		return res;
	}

	/**
	 * Pages albums sorted by name, with id, name and artist per row. With both filters, the album
	 * ids of the genre's members by that artist are collected. Artist alone uses MediaStore's
	 * per-artist album list, and genre alone collects the album ids of its members. Collected ids
	 * become an "_id=... OR ..." filter on the albums table.
	 */
	private ArrayDataSetGenerator getAlbums(int limit,int offset, long artistid, long genreid){

		Map<String, Object> mapdata = new HashMap<String, Object>(); /* for XML or JSON data storing*/

		mapdata.put("Command", "Album");
		mapdata.put("ResponseCode", "0");
		Map<String, Object>  MAP;
		MAP = new HashMap<String, Object> ();
		mapdata.put("Albums", MAP);

		LPLog.d(LOGTAG,"start get Albums list");

		/* for UJML data storing */
		String[][] TListAlbum;
		int[] s1 = new int[2];
		String id;
		String name;
		String artistname;
		int counter = 0;

		try{
			Cursor mCursor = null;
			String where = null;
			if(artistid > 0 && genreid > 0){
				// genre and artist
				mCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreid),
						   null, "artist_id=?", new String[]{Long.toString(artistid)}, "album ASC");
				HashSet<String> match = new HashSet<String>();
				int l = 0;
				LPLog.v(LOGTAG,"++++ album id get ++++");
				while(mCursor.moveToNext()){
					Long mid = mCursor.getLong(mCursor.getColumnIndex("album_id"));
					match.add(Long.toString(mid));
					LPLog.v(LOGTAG,"No."+l+" | id="+mid);
					l++;
				}
				LPLog.v(LOGTAG,"+++++++++++++++++++++++");
				String[] iid = match.toArray(new String[0]);
				where = null;
				if(match.size() > 0){
					where = "";
					for(int i = 0;i < iid.length;i++){
						where = where + "_id=" + iid[i] + " OR ";
					}
					where = where.substring(0,where.length() - 4);
				}
				mCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, where, null, "album ASC");
			}else if(artistid > 0){
				// artist
				mCursor = cr.query(MediaStore.Audio.Artists.Albums.getContentUri("external", artistid), null,null,null,"album ASC");
			}else if(genreid > 0){
				// genre
				mCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreid), null,null,null,"album ASC");
				HashSet<String> match = new HashSet<String>();
				int l = 0;
				LPLog.v(LOGTAG,"++++ album id get ++++");
				while(mCursor.moveToNext()){
					Long mid = mCursor.getLong(mCursor.getColumnIndex("album_id"));
					match.add(Long.toString(mid));
					LPLog.v(LOGTAG,"No."+l+" | id="+mid);
					l++;
				}
				LPLog.v(LOGTAG,"+++++++++++++++++++++++");
				String[] iid = match.toArray(new String[0]);
				where = null;
				if(match.size() > 0){
					where = "";
					for(int i = 0;i < iid.length;i++){
						where = where + "_id=" + iid[i] + " OR ";
					}
					where = where.substring(0,where.length() - 4);
				}
				mCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, where, null, "album ASC");
			}else{
				// all albums
				where = null;
				mCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, where, null, "album ASC");
			}
			int max = mCursor.getCount();

			if(max < limit){
				s1[0]=max-offset+1;
			}else if((max-offset)<limit){
				s1[0]=max-offset+1;
			}else{
				s1[0]=limit+1;
			}
			// Three columns here: id, name and artist name.
			s1[1]=3;
			TListAlbum=new String[s1[0]][s1[1]];

			List<Map<String, Object>> MAP2;
			MAP2 = new ArrayList<Map<String, Object>>();
			MAP.put("Album", MAP2);

			mCursor.move(offset);

			while(mCursor.moveToNext()){
				//get data
				name = mCursor.getString(mCursor.getColumnIndex("album"));
				artistname = mCursor.getString(mCursor.getColumnIndex("artist"));
				long idLong = mCursor.getLong(mCursor.getColumnIndex("_id"));
				id = Long.toString(idLong);
				// Incremented before writing, so rows are filled at counter itself, which are the
				// same rows 1 onward that the other lists fill at counter + 1.
				counter++;
				//set data
				TListAlbum[counter][0]=id;
				TListAlbum[counter][1]=name;
				TListAlbum[counter][2]=artistname;

				Map<String, Object> t1;
				t1 = new HashMap<String, Object>();
				t1.put("ID", idLong);
				t1.put("Name", name);
				t1.put("ArtistName", artistname);
				MAP2.add(t1);

				LPLog.v(LOGTAG,"No."+counter+" | id="+id+" | "+name+" | artist="+artistname);
				if(counter>=limit) break;
			}
			if(mCursor!=null) mCursor.close();
			MAP.put("AllNumbers", max);
			MAP.put("Offset", offset);
			MAP.put("Number", counter);

			TListAlbum[0]=new String[3];
			TListAlbum[0][0]=Integer.toString(max);
			TListAlbum[0][1]=Integer.toString(offset);
			TListAlbum[0][2]=Integer.toString(counter);
			LPLog.d(LOGTAG,"Max="+TListAlbum[0][0]+
				" offset="+TListAlbum[0][1]+
				" cnt="+TListAlbum[0][2]);

		}catch(Exception e){

			MAP.put("AllNumbers", -1);
			MAP.put("Offset", offset);
			MAP.put("Number", -1);

			TListAlbum=new String[1][3];
			TListAlbum[0][0]=Integer.toString(-1);
			TListAlbum[0][1]=Integer.toString(offset);
			TListAlbum[0][2]=Integer.toString(-1);
			LPLog.d(LOGTAG,"Error! Please check SD card mode.");
		}

		ArrayDataSetGenerator res = makeResponseList(TListAlbum, "Album", "ls_album", mapdata);
		return res;
	}

	/**
	 * Ranks artists by their number of music titles. All artists except "<unknown>" are listed,
	 * one is_music=1 query per artist counts titles, the list is sorted by count, and the first
	 * TOPRATE_ARTIST_MAX_NUM are kept. Rows hold the name and a rating that is always "0". Row 0
	 * holds only the entry count, and any exception leaves a single "-1".
	 */
	private ArrayDataSetGenerator getArtistTopRating(){
		LPLog.d(LOGTAG,"start get Artist Top 10 list");

		Cursor mCursor = null;
		String[][] TListArtist;

		try{
			// get all artist
			List <HashMap> artistList = new ArrayList();
			mCursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, "artist ASC");
			if (mCursor != null) {
				mCursor.move(0);
				while (mCursor.moveToNext()) {
					//Exclude unknown artist
					if (!mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)).equals("<unknown>")) {
						HashMap data = new HashMap();
						data.put("id", mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
						data.put("name", mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
						artistList.add(data);
					}
				}
				mCursor.close();
				mCursor = null;
			}
			// get number of titles in each artist
			List <Map<String, Object>> artistNumList = new ArrayList();
			for (int i = 0; i < artistList.size(); i++) {
				HashMap data = artistList.get(i);
				mCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						"is_music = 1 AND artist_id = " + data.get("id"), null, null);
				if (mCursor != null) {
					Map<String, Object> artistNum = new HashMap<String, Object>();
					artistNum.put("artist", data.get("name"));
					artistNum.put("count", mCursor.getCount());
					artistNumList.add(artistNum);
					mCursor.close();
				}
				mCursor = null;
			}
			// sort by number of titles, descending
			Collections.sort (artistNumList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(final Map<String, Object> m1, final Map<String, Object> m2) {
					// Counts are non-negative ints, so m2 - m1 cannot overflow and larger counts
					// come first. Collections.sort is stable, so ties keep the artist name order;
					// for example, A=3, B=9, C=9 sorts to B, C, A.
					return (((Integer)m2.get("count")).intValue ()) - (((Integer)m1.get("count")).intValue ());
				}
			});

			int toprateArtistNum = (TOPRATE_ARTIST_MAX_NUM > artistNumList.size() ?
						artistNumList.size(): TOPRATE_ARTIST_MAX_NUM);
			TListArtist = new String[toprateArtistNum + 1][2];

			LPLog.v(LOGTAG,"----- artist top " + TOPRATE_ARTIST_MAX_NUM + " -----");
			for (int i = 0 ; i < toprateArtistNum; i++) {
				Map<String, Object> artistNum = artistNumList.get(i);
				TListArtist[i + 1][0] = artistNum.get("artist").toString(); //Artist
				TListArtist[i + 1][1] = Integer.toString(0);  //Rating

				LPLog.v(LOGTAG, artistNum.get("artist") + " | " + artistNum.get("count"));
			}
			LPLog.v(LOGTAG, "-------------------------");

			TListArtist[0] = new String[1];
			TListArtist[0][0] = Integer.toString(toprateArtistNum);

			LPLog.d(LOGTAG,"count=" + TListArtist[0][0]);
	    } catch(Exception e){
			/* TListArtist[0][0] = ResponseCode */
			TListArtist=new String[1][1];
			TListArtist[0][0]=Integer.toString(-1);

			LPLog.d(LOGTAG, "Error! Please check SD card mode.");
		}

		ArrayDataSetGenerator res = makeResponseListOfArtistTopRate(TListArtist);
		return res;
	}

	/**
	 * Builds the title cursor for one combination of filters, each applying when above 0. Branches
	 * run from most specific to least: album outranks artist, artist outranks genre, and a
	 * playlist applies only when none of those is given. limit and offset are not used here;
	 * callers page the cursor. A titleid other than -1 adds an equality on titleFieldName. For
	 * example, albumid 42 alone gives "is_music>0 AND album_id=42" on the media table, sorted by
	 * track.
	 */
	private Cursor query(int limit, int offset, long playlistid, long albumid, long artistid, long genreid, long titleid) {
		LPLog.d(LOGTAG,"start get Title list");

		Cursor mCursor = null;
		if(albumid > 0 && artistid > 0 && genreid > 0){
			// genre,artist and album
			String where;
			if(titleid != -1){
				where = "is_music>0 AND artist_id="+Long.toString(artistid)+" AND album_id="+Long.toString(albumid)+" AND "+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0 AND artist_id="+Long.toString(artistid)+" AND album_id="+Long.toString(albumid);
			}
			mCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreid), null, where, null, "track ASC");
		}else if(albumid > 0 && artistid > 0){
			// artist and album
			String where;
			if(titleid != -1){
				where = "is_music>0 AND artist_id="+Long.toString(artistid)+" AND album_id="+Long.toString(albumid)+" AND "+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0 AND artist_id="+Long.toString(artistid)+" AND album_id="+Long.toString(albumid);
			}
			mCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, "track ASC");
		}else if(albumid > 0 && genreid > 0){
			// genre and album
			String where;
			if(titleid != -1){
				where = "is_music>0 AND album_id="+Long.toString(albumid)+" AND "+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0 AND album_id="+Long.toString(albumid);
			}
			mCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreid), null, where, null, "track ASC");
		}else if(artistid > 0 && genreid > 0){
			// genre and artist
			String where;
			if(titleid != -1){
				where = "is_music>0 AND artist_id="+Long.toString(artistid)+" AND "+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0 AND artist_id="+Long.toString(artistid);
			}
			mCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreid), null, where, null, "track ASC");
		}else if(albumid > 0){
			// albums
			String where;
			if(titleid != -1){
				where = "is_music>0 AND album_id="+Long.toString(albumid)+" AND "+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0 AND album_id="+Long.toString(albumid);
			}
			mCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, "track ASC");
		}else if(artistid > 0){
			// artist
			String where;
			if(titleid != -1){
				where = "is_music>0 AND artist_id="+Long.toString(artistid)+" AND "+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0 AND artist_id="+Long.toString(artistid);
			}
			// Artist-only, genre-only and unfiltered listings sort by title; album combinations
			// and genre with artist sort by track.
			mCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, "title ASC");
		}else if(genreid > 0){
			// genre
			String where;
			if(titleid != -1){
				where = "is_music>0 AND "+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0";
			}
			mCursor = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreid), null, where, null, "title ASC");
		}else if(playlistid > 0){
			// playlist
			String where;
			// Playlist member rows name the title column with an "audio" prefix, for example
			// "audio_id" on the standard layout, and are sorted by date_added.
			if(titleid != -1){
				where = "is_music>0 AND audio"+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0";
			}
			mCursor = cr.query(getTitlesInPlaylistURI(playlistType, playlistid), null, where, null, "date_added ASC");
		}else{
			LPLog.d(LOGTAG,"Get Title ID Qurery start");
			// all titles
			String where;
			if(titleid != -1){
				where = "is_music>0 AND "+titleFieldName+"="+Long.toString(titleid);
			}else{
				where = "is_music>0";
			}
			mCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, "title ASC");
		}

		LPLog.d(LOGTAG,"Get Title ID Qurery end");

		return mCursor;
	}

	/**
	 * Provider method that returns the full id list for a filter combination, read from the same
	 * column getTitles uses. limit and offset are ignored, and a null cursor gives an empty array.
	 */
	@Override
	public Long[] selectTitles(int limit, int offset, long playlistid, long albumid, long artistid, long genreid, long titleid) {
		Cursor mCursor = query(limit, offset, playlistid, albumid, artistid, genreid, titleid);
		if (mCursor == null) {
			return new Long[0];
		}
		String idColumn = playlistid > 0 ? "audio" + titleFieldName : titleFieldName;
		return getTitlesWithCursor(mCursor, idColumn);
	}

	/**
	 * Rewinds to before the first row, so a cursor already paged by getTitles is read from the
	 * start. Collects every id in cursor order and closes the cursor, which callers must not use
	 * afterwards.
	 */
	private Long[] getTitlesWithCursor(Cursor mCursor, String idColumn)
	{
		Long[] res = new Long[mCursor.getCount()];
		mCursor.moveToPosition(-1);
		int counter = 0;
		while(mCursor.moveToNext()){
			//get data
			long id = mCursor.getLong(mCursor.getColumnIndex(idColumn));
			res[counter++] = id;
		}
		if(mCursor != null) mCursor.close();
		LPLog.d(LOGTAG, "PlaySongsList make finish.");
		return res;
	}

	/**
	 * Returns def when v is not a number. Long.parseLong also throws NumberFormatException for
	 * null, so null gives def too.
	 */
	static long parseLong(String v, long def) {
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Pages titles with id, name, artist and duration in whole seconds per row. At offset 0 the
	 * entire result, not just the page, is reread into Logic's pending list, and the filters are
	 * recorded as its criterion, so a following play by id can switch to that list. For example,
	 * limit 20 over 300 matches replies with 20 rows and stores 300 ids. Other offsets only page.
	 */
	public ArrayDataSetGenerator getTitles(int limit,int offset, long playlistid, long albumid, long artistid, long genreid, long titleid){

		Map<String, Object> mapdata = new HashMap<String, Object>(); /* for XML or JSON data storing*/
		mapdata.put("Command", "MusicTrack");
		mapdata.put("ResponseCode", "0");
		Map<String, Object>  MAP;
		MAP = new HashMap<String, Object> ();
		mapdata.put("Musics", MAP);
		List<Map<String, Object>> MAP2;
		MAP2 = new ArrayList<Map<String, Object>>();
		MAP.put("Music", MAP2);

		// Playlist member rows carry the title id under "audio" + the field name.
		String idColumn = playlistid > 0 ? "audio" + titleFieldName : titleFieldName;

		Cursor mCursor = null;
		/* for UJML data storing */
		String[][] TListTitle;
		int[] s1 = new int[2];
		String id;
		String name;
		String artistname;

		LPLog.d(LOGTAG,"start get Title list");

		int counter = 0;
		try{
			mCursor = this.query(limit, offset, playlistid, albumid, artistid, genreid, titleid);
			int max = mCursor.getCount();

			if(max < limit){
				s1[0]=max-offset+1;
			}else if((max-offset)<limit){
				s1[0]=(int)(max-offset)+1;
			}else{
				s1[0]=limit+1;
			}
			s1[1]=4;
			TListTitle=new String[s1[0]][s1[1]];
			mCursor.move(offset);

			LPLog.d(LOGTAG,"make responce data set");

			while(mCursor.moveToNext()){

				//get data
				name = mCursor.getString(mCursor.getColumnIndex("title"));
				artistname = mCursor.getString(mCursor.getColumnIndex("artist"));
				Long idLong =mCursor.getLong(mCursor.getColumnIndex(idColumn));
				id = Long.toString(idLong);

				Long duration = mCursor.getLong(mCursor.getColumnIndex("duration"));

				duration /= 1000;

				//set data
				TListTitle[counter+1][0] = id;
				TListTitle[counter+1][1] = name;
				TListTitle[counter+1][2] = artistname;
				TListTitle[counter+1][3] = Long.toString(duration);

				Map<String, Object> t1;
				t1 = new HashMap<String, Object>();
				t1.put("ID", idLong);
				t1.put("Name", name);
				t1.put("ArtistName", artistname);
				t1.put("Duration", duration);
				MAP2.add(t1);

				LPLog.v(LOGTAG,"No."+counter+" | id="+id+" | "+
					name+" | artist="+artistname+" | duration ="+duration);
				counter++;
				if(counter >= limit) break;
			}

			TListTitle[0]=new String[3];
			//set data
			TListTitle[0][0]=Integer.toString(max);
			TListTitle[0][1]=Integer.toString(offset);
			TListTitle[0][2]=Integer.toString(counter);

			MAP.put("AllNumbers", max);
			MAP.put("Offset", offset);
			MAP.put("Number", counter);

			LPLog.d(LOGTAG,"Max="+TListTitle[0][0]+" offset="+TListTitle[0][1]+" cnt="+TListTitle[0][2]);
			LPLog.d(LOGTAG,"finish response make.");

			if(offset==0){
				// the full result also becomes the pending songs list
				logic.setPreSongsList(getTitlesWithCursor(mCursor, idColumn));
				logic.setCriterion(playlistid, albumid, artistid, genreid, titleid);
			}else{
				// Only the offset-0 branch hands the cursor on, and getTitlesWithCursor closes it
				// there.
				if(mCursor != null) mCursor.close();
			}

		}catch(Exception e){

			// The failure table has only the header row, so makeResponseList adds no entries.
			TListTitle=new String[1][3];
			//set data
			TListTitle[0][0]=Integer.toString(-1);
			TListTitle[0][1]=Integer.toString(offset);
			TListTitle[0][2]=Integer.toString(-1);

			MAP.put("AllNumbers", -1);
			MAP.put("Offset", offset);
			MAP.put("Number", -1);

			LPLog.d(LOGTAG,"Error! Please check SD card mode.");
		}

		ArrayDataSetGenerator res = makeResponseList(TListTitle, "Title", "ls_title", mapdata);
		return res;
	}

	/**
	 * No telephony manager counts as idle; ringing and off-hook both count as busy.
	 */
	private boolean isPhoneStateIdle()
	{
		if (null == telephonyManager) {
			return true;
		}
		if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			return false;
		}

		return true;
	}

	/**
	 * State 1 is already playing and answers "0". States 2 and 4 regain audio focus ("4" if
	 * refused) and resume the player. Any other state restarts Logic's current entry from the
	 * stored position. For example, setpos 30 while stopped followed by play with -1 starts at
	 * 30000 ms, while a plain stop has reset the position to 0.
	 */
	private String playResume(){
		String res;

		if(mpState == 1){
			res = "0";
		} else if(mpState == 2 || mpState == 4) {
			if (!getAudioFocus()) return "4";
			res = mediaControlCurrent.resume();
		} else {
			LPLog.d(LOGTAG, "playResume when non paused state.");
			int pos = logic.getCurrentPosition();
			//restart
			res = playWithListIndex(logic.getSongIndex(), pos);
		}
		LPLog.d(LOGTAG,"playResume ret="+res);
		return res;
	}

	private String playWithTitleId(long id)
	{
		return playWithTitleId(id, 0);
	}

	/**
	 * Chooses the list before playing, then plays id from pos milliseconds. A pending list from an
	 * offset-0 title listing is activated at id. Without one, the current list is tried first.
	 */
	private String playWithTitleId(long id, int pos)
	{
		String res;

		if(logic.existsPreSongs()){
			// update play list
			LPLog.d(LOGTAG,"Songs list update");
			logic.activateSongList(id);
		}else{
			// If the current list lacks id, all music titles are listed and activated. limit
			// 100000 only bounds the rows of the discarded reply; the pending list receives every
			// music title.
			if(!logic.setCurrentTitleId(id)){
				// current list does not contain the title; rebuild it from all titles
				getTitles(100000, 0, -1, -1, -1, -1, -1);
				logic.activateSongList(id);
			}
		}

		res = mpControl_play(id, pos);

		return res;
	}

	public String playWithListIndex(int index)
	{
		return playWithListIndex(index, 0);
	}

	/**
	 * Sets Logic's index before checking it, then plays the title at that index from pos
	 * milliseconds. An index above the list length answers "9".
	 */
	public String playWithListIndex(int index, int pos)
	{
		String res;

		logic.setSongIndex(index);

		if(logic.getNowSongsList().length < index){
			LPLog.e(LOGTAG, "getNowSongsList().length < songIndex");
			res = "9";
		}else{
			res = mpControl_play(logic.getTitleIdAt(index), pos);
		}
		return res;
	}

	/**
	 * Requests permanent music focus through afChangeListener. On success it registers the
	 * noisy-audio receiver and sets the flag that stop and focus loss check before unregistering.
	 */
	private boolean getAudioFocus() {

		// Request audio focus for playback
		int result = audioManager.requestAudioFocus(afChangeListener,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			LPLog.e(LOGTAG, "ERROR: Failed to get AudioFocus.");
			return false; // Could not get AudioFocus.
		}
		else {
			context.registerReceiver(audioRouteChangeReceiver, audioIntentFilter);
			audioRouteChangeReceiverRegistered = true;
			// go ahead
			return true;
		}
	}

	/**
	 * Plays one title from pos milliseconds and returns the player's code. No row, a null path or
	 * a file that cannot be opened answers "8", and refused focus answers "4". Success sets state
	 * 1 and saves Logic. A native failure switches to the OS player, which stays active
	 * afterwards, and retries with the same descriptor; a second failure sets state 6 and answers
	 * "4". A failure of the OS player itself is returned as is and leaves mpState unchanged.
	 */
	private String mpControl_play(long titleId, int pos) {
		// get file_url from DB
		HashMap<String, String> map = getMetdataWithID(titleId);
		String path = map.get("_data");
		if (path.equals("0")) {
			// no playable data for the title in MediaStore
			return "8";
		}

		// The file is opened through the MediaStore row URI built from media_id rather than
		// through the "_data" path.
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(map.get("media_id")));

		LPLog.d(LOGTAG, "play uri:"+uri+" startpos="+pos);

		ParcelFileDescriptor descr;
		try {
			descr = cr.openFileDescriptor(uri, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LPLog.e(LOGTAG, "play failed due to not found. msg:" + e.getMessage());
			return "8";
		}

		if (!getAudioFocus())
			return "4";

		String res = mediaControlCurrent.play(descr, pos);
		if (res.equals("0")) {
			mpState = 1;
			logic.save();
		} else {
			// fall back
			if (mediaControlCurrent.getType().equals("native")) {
				LPLog.d(LOGTAG, "fallback to android media player");
				setMediaControl("os");
				res = mediaControlCurrent.play(descr, pos);
				if (!res.equals("0")) {
					mpState = 6;
					res = "4";
				} else {
					mpState = 1;
					logic.save();
				}
			}
		}

		return res;
	}

	private boolean audioRouteChangeReceiverRegistered = false;

	/**
	 * GAIN resumes only after a transient loss during a phone call. LOSS pauses active playback,
	 * gives up focus and unregisters the noisy receiver. LOSS_TRANSIENT pauses and remembers
	 * whether a call caused it. Other changes, such as may-duck losses, are ignored.
	 */
	private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    @Override
	    public void onAudioFocusChange(int focusChange) {
	    	LPLog.d(LOGTAG, "onAudioFocusChange: " + focusChange);
	        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
	            // Resume playback
	        	if (interruptedByPhoneCall) {
	        		playResume();
	        	}
	        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (mpState == 1 || mpState == 5) {
					mpControl_pause();
				}
	        	audioManager.abandonAudioFocus(afChangeListener);
	        	if (audioRouteChangeReceiverRegistered) {
	        		context.unregisterReceiver(audioRouteChangeReceiver);
	        		audioRouteChangeReceiverRegistered = false;
				}
	        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (mpState == 1 || mpState == 5) {
					mpControl_pause();
					// Set after mpControl_pause, which clears the flag on entry; the other order
					// would lose the flag, and no resume would follow the call.
					if (!isPhoneStateIdle()) {
		        		interruptedByPhoneCall = true;
		        	}
				}
	        }
	    }
	};
	/**
	 * Set only by a transient loss during a call while playback is active. Every pause and stop
	 * clears it, so a user's own pause or stop is not undone when focus returns.
	 */
	private boolean interruptedByPhoneCall = false;

	/**
	 * Pauses when the system reports audio becoming noisy, such as headphones being unplugged; the
	 * receiver is registered only while focus is held.
	 */
	private final BroadcastReceiver audioRouteChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
				LPLog.d(LOGTAG, "onReceive ACTION_AUDIO_BECOMING_NOISY");
				mpControl_pause();
			}
		}
	};
	private final IntentFilter audioIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

	/**
	 * Clears the call flag first, then acts only in states 1 and 2: it pauses, stores the player's
	 * position in Logic, saves it and sets state 2. Other states change nothing and still answer
	 * "0". An IllegalStateException sets state 6 and answers "5".
	 */
	private String mpControl_pause() {

		interruptedByPhoneCall = false;
		String ret;
		try {
			if (mpState == 1 || mpState == 2) {
				mediaControlCurrent.pause();
				logic.setCurrentPosition(mediaControlCurrent.getCurrentPosition());
				logic.save();
				LPLog.d(LOGTAG,"Save paused position: " + logic.getCurrentPosition());
				mpState = 2;
			}
			ret = "0";
		} catch (IllegalStateException e) {
			mpState = 6;
			LPLog.e(LOGTAG, "mpControl_pause: Illegal state: " + e);
			ret = "5";
		}

		LPLog.d(LOGTAG,"mpControl_pause: ret="+ret);
		return ret;
	}

	/**
	 * Stops the player in states 1 to 4, then gives up focus and unregisters the noisy receiver.
	 * In every state the stored position is reset to 0 and saved, so a later resume starts from
	 * the beginning. An IllegalStateException sets state 6 and answers "5".
	 */
	private String mpControl_stop(){
		interruptedByPhoneCall = false;
		String ret;
		try {
			if (mpState == 1 || mpState == 3 || mpState == 2 || mpState == 4) {
				mediaControlCurrent.stop();
				mpState = 0;
				audioManager.abandonAudioFocus(afChangeListener);
				if (audioRouteChangeReceiverRegistered) {
					context.unregisterReceiver(audioRouteChangeReceiver);
					audioRouteChangeReceiverRegistered = false;
				}
			}
			logic.setCurrentPosition(0);
			logic.save();
			ret = "0";
		} catch (IllegalStateException e) {
			mpState = 6;
			LPLog.e(LOGTAG, "mpControl_stop: Illegal state: " + e);
			ret = "5";
		}

		LPLog.d(LOGTAG,"mpControl_stop: ret="+ret);
		return ret;
	}

	/**
	 * States 1, 2 and 4 seek the player now. States 0 and 3 store the position in Logic for the
	 * next resume and status reply. Other states, such as 5 and 6, pass it to setAsyncSeekTo.
	 * Always answers "0".
	 */
	private String mpControl_seek(int pos) {

		LPLog.d(LOGTAG,"mpControl_seek msec="+pos);
		if (mpState == 1 || mpState == 2 || mpState == 4) {
			LPLog.d(LOGTAG,"mpControl_seek seekTo "+pos);
			mediaControlCurrent.seekTo(pos);
		} else {
			if (mpState == 3 || mpState == 0) {
				LPLog.d(LOGTAG,"mpControl_seek setCurrentPosition "+pos);
				logic.setCurrentPosition(pos);
				logic.save();
			} else {
				LPLog.d(LOGTAG,"mpControl_seek setAsyncSeekTo "+pos);
				mediaControlCurrent.setAsyncSeekTo(pos);
				LPLog.d(LOGTAG, "Invalid state for seek. Set asyncSeekTo.");
			}
		}
		LPLog.d(LOGTAG,"mpControl_seek: ret=0");

		return "0";
	}

	/**
	 * Stops first, so focus, the receiver and the stored position are reset before Logic's next
	 * index is played.
	 */
	private String mpControl_next() {
		mpControl_stop();

		String res = playWithListIndex(logic.getNextSongIndex());
		LPLog.d(LOGTAG,"mpControl_next: ret="+res);
		return res;
	}

	/**
	 * Same as mpControl_next, but with Logic's previous index.
	 */
	private String mpControl_prev(){
		mpControl_stop();

		String res = playWithListIndex(logic.getPreviousSongIndex());
		LPLog.d(LOGTAG,"mpControl_prev: ret="+res);

		return res;
	}

	// called when the current song has finished playing
	synchronized public void notifyCompletion() {

		// Synchronized like processCommand, so completion handling never interleaves with a
		// command. Stopping first releases focus and resets the stored position. A successor index
		// of -1 starts nothing, and listeners are woken in both cases.
		mpControl_stop();

		int nameOfCompletedContent = logic.successorIndex();
		if (nameOfCompletedContent == -1) {
			LPLog.v(LOGTAG,"Music play completion. play next song.");
		} else {
			//play next song.
			playWithListIndex(nameOfCompletedContent);
		}
		sendNotify_forListen();
	}

	/**
	 * notifyAll requires this object's monitor. Callers already hold it through processCommand or
	 * notifyCompletion, and synchronized keeps that true for any caller. Every waiting listen
	 * wakes at once.
	 */
	private synchronized void sendNotify_forListen()
	{
		if (numListening <= 0) {
			LPLog.w(LOGTAG, "Zero listening thread.");
		}
		LPLog.d(LOGTAG, "sendNotify_forListen: numListened = " + numListening);
		this.notifyAll();
	}

	/**
	 * Loads the album art for albumid from MediaStore's album-art URI and scales it to exactly w
	 * by h, without keeping the aspect ratio. Encodes it as PNG at quality 100 and, for format
	 * "pngbase64", as Base64 without line breaks. A missing image (IOException) returns an empty
	 * array.
	 */
	private byte[] getArtwork(long albumid, int w, int h, String format){
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
		byte[] bytes = new byte[0];

		try {
			Bitmap bitmap = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri),w ,h ,true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			bytes = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException e) {
			}

			if ("pngbase64".equals(format))
				bytes = Base64.encode(bytes, Base64.NO_WRAP);
		} catch (IOException e) {
			LPLog.w(LOGTAG, "no album art");
		}

		LPLog.i(LOGTAG, "getArtwork: return binary, length = " + bytes.length);
		return bytes;
	}

	/**
	 * Finds the title's album, then walks that album's music titles in track order, counting until
	 * the title appears; the third track gives 2. A title not in that list gives the album's track
	 * count, and any exception gives -1.
	 */
	private int getTitleIndexOfAlbum(long titleid){

		int retval=-1;
		try {
			// If several rows match, the last one's album_id is used; no match leaves the album id
			// at 0.
			String where = titleFieldName+"="+Long.toString(titleid);
			Cursor mCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, null);
			long albumid = 0;
			while(mCursor.moveToNext()){
				albumid = mCursor.getLong(mCursor.getColumnIndex("album_id"));
			}
			where = "is_music>0 AND album_id="+Long.toString(albumid);
			mCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, "track ASC");
			retval=0;
			while(mCursor.moveToNext()){
				if(titleid==mCursor.getLong(mCursor.getColumnIndex(titleFieldName))){
					break;
				}
				retval++;
			}
			if(mCursor!=null){
				mCursor.close();
			}
		} catch (Exception e) {
			LPLog.d(LOGTAG,"ERROR: getTitleIndexOfAlbum exception = "+e);
			retval = -1;
		}

		return retval;
	}

	/**
	 * Minimal reply for control commands and errors: the UJBC key PlayerControl.ResponseCode plus
	 * an XML map with Command and ResponseCode. signature names the frame, such as "setpos", while
	 * command is the XML Command value, such as "SetPosition".
	 */
	private ArrayDataSetGenerator makeResponse(String code, String signature, String command){

		/* for UJML data storing */
		ArrayDataSetGenerator dataframe = new ArrayDataSetGenerator(signature);
		dataframe.add("PlayerControl.ResponseCode", new String[]{code});

		LPLog.i(LOGTAG, "makeResponse: response = " + code + ", signature = " + signature);

		/* for XML or JSON data storing*/
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Command", command);
		map.put("ResponseCode", code);
		dataframe.setDataForXml(map);
		return dataframe;
	}

	/**
	 * An IOException from either serializer is logged and gives null, which processCommand returns
	 * unchanged.
	 */
	private byte[] arrayDataSetToBytes(ArrayDataSetGenerator dataframe,
					   String format) {
		byte[] ret;
		try {
			if (format.equals("ujbc")) { // UJBC
				ret = dataframe.toUJBC();
			} else { // XML or JSON
				ret = dataframe.toXmlBytes();
			}
		} catch (IOException e) {
			String msg = "ERROR: arrayDataSetToBytes: signature = "
					+ dataframe.getSignature() + " exception = " + e;
			LPLog.e(LOGTAG, msg);
			ret = null;
		}
		return ret;
	}

	/**
	 * Flattens a row table. Row 0 gives AllNumbers, Offset and Number, and each row i from 1
	 * becomes entry i - 1; with header "Genre", row 1 becomes "Genre.0.ID" and "Genre.0.Name".
	 * Album rows add ArtistName from column 2, and Title rows also add Duration from column 3. The
	 * caller's XML map is attached as is, and ResponseCode is always "0", even for the -1 failure
	 * tables.
	 */
	private ArrayDataSetGenerator makeResponseList(String[][] list, String header, String s1, Map<String, Object> data){

		/* for UJML data storing */
		ArrayDataSetGenerator dataframe = new ArrayDataSetGenerator(s1);
		dataframe.setDataForXml(data);
		dataframe.add(header + ".ResponseCode", new String[]{"0"});
		dataframe.add(header + ".AllNumbers", new String[]{list[0][0]});
		dataframe.add(header + ".Offset", new String[]{list[0][1]});
		dataframe.add(header + ".Number", new String[]{list[0][2]});

		for (int ai = 1; ai < list.length; ai++) {
			int mai = ai - 1;

			dataframe.add(header + "." + mai + ".ID", new String[]{list[ai][0]});
			dataframe.add(header + "." + mai + ".Name", new String[]{list[ai][1]});

			if ((header == "Album") || (header == "Title")){
				dataframe.add(header + "." + mai + ".ArtistName", new String[]{list[ai][2]});
			}
			if (header == "Title") {
				dataframe.add(header + "." + mai + ".Duration", new String[]{list[ai][3]});
			}

		}
		return dataframe;
	}

	/**
	 * UJBC-only reply with no XML map attached. Row 0 has one column, the entry count or -1, and
	 * each entry adds Name and Rating.
	 */
	private ArrayDataSetGenerator makeResponseListOfArtistTopRate(String[][] TListArtist){

		/* for UJML data storing */
		String header = "Artist";
		ArrayDataSetGenerator dataframe = new ArrayDataSetGenerator("ls_artisttoprating");
		dataframe.add(header + ".ResponseCode", new String[]{"0"});
		dataframe.add(header + ".AllNumbers", new String[]{TListArtist[0][0]}); //count

		for (int ai = 1; ai < TListArtist.length; ai++) {
			int mai = ai - 1;
			dataframe.add(header + "." + mai + ".Name", new String[]{TListArtist[ai][0]});
			dataframe.add(header + "." + mai + ".Rating", new String[]{TListArtist[ai][1]});
		}
		return dataframe;
	}

	/**
	 * Pass-throughs to Logic for callers outside the command protocol.
	 */
	public int getNowPlayingNo(){
		return  logic.getNowPlayingNo();
	}

	public int getPlayListCount(){
		return logic.getNowSongsList().length;
	}

	public Long[] getPreSongsList(){
		return logic.getPreSongsList();
	}

	/**
	 * Answers "0" when the filter accepted the change and "1" otherwise; cmd names both the frame
	 * and the Command value.
	 */
	private ArrayDataSetGenerator setIntelligentTuneFilter(String cmd, boolean enable)
	{
		String responseCode;
		if (intelligenttune.setEnable(enable))
			responseCode = "0";
		else
			responseCode = "1";
		return makeResponse(responseCode, cmd, cmd /* command */);
	}

	/**
	 * Handles filter sub-commands chosen by param1 and answers an XML-only frame. Its IoctlFilter
	 * map echoes filterId and, when set, a Param value. When the filter is unavailable, every
	 * sub-command, including the player switch, answers "1" with an explanation in Param. Unknown
	 * sub-commands answer "6".
	 */
	private ArrayDataSetGenerator ioctlIntelligentTuneFilter(String cmd, String filterId, String param1, String param2)
	{
		String responseCode;
		String param = null;
		if (!intelligenttune.isAvailable()) {
			responseCode = "1";
			param = "IntelligentTuneIP is not available";
		} else if ("1".equals(param1)) {
			// beat on/off: 1:on 0:off
			if ("0".equals(param2)) {
				responseCode = intelligenttune.setBeatOn(false) ? "0" : "1";
			}
			else if ("1".equals(param2)) {
				responseCode = intelligenttune.setBeatOn(true) ? "0" : "1";
			}
			else {
				responseCode = "6";
			}
		}
		else if ("2".equals(param1)) {
			// get beat on/off status
			responseCode = "0";
			param = intelligenttune.getBeatOn() ? "1" : "0";
		}
		else if ("3".equals(param1)) {
			// set visualizer mode
			try {
				int mode = Integer.parseInt(param2);
				intelligenttune.setIPMode(mode);
				// Accepted modes are -1, 0, 1 and 2; anything else, or a non-integer, answers "6".
				if (mode == 0 || mode == 1 || mode == 2 || mode == -1) {
					responseCode = intelligenttune.setIPMode(mode) ? "0" : "1";
				}
				else {
					responseCode = "6";
				}
			} catch (NumberFormatException e) {
				responseCode = "6";
			}
		}
		else if ("4".equals(param1)) {
			// get visualizer mode
			responseCode = "0";
			param = String.valueOf(intelligenttune.getIPMode());
		}
		else if ("5".equals(param1)) {
			// set tuning response: exactly 8192 space separated values
			final int TUNE_NUM_COLOR_ELEMENTS = 8192;
			String errorMessage = null;
			// Splits on runs of spaces, so "1  2" gives two tokens. A leading space yields an
			// empty first token that then fails to parse. An absent param2 ("-1") is one token and
			// answers "too few values".
			String[] tokens = param2.split(" +");
			double[] response = new double[TUNE_NUM_COLOR_ELEMENTS];

			if (tokens.length < TUNE_NUM_COLOR_ELEMENTS) {
				errorMessage = "too few values";
			}
			else if (tokens.length > TUNE_NUM_COLOR_ELEMENTS) {
				errorMessage = "too many values";
			}
			else {
				// The first unparsable token stops the loop; the filter is updated only when all
				// values parsed.
				for (int i = 0; i < TUNE_NUM_COLOR_ELEMENTS; ++i) {
					try {
						response[i] = Double.parseDouble(tokens[i]);
					}
					catch (NumberFormatException e) {
						LPLog.d(LOGTAG, "could not parse as double:" + tokens[i]);
						errorMessage = "not a floating point";
						break;
					}
				}
			}

			if (errorMessage != null) {
				responseCode = "6";
				param = errorMessage;
			}
			else {
				intelligenttune.setTuningResponse(response);
				responseCode = "0";
			}
		}
		else if ("9999".equals(param1)) {
			// initialize the filter
			intelligenttune.init(context);
			responseCode = "0";
		}
		else if ("9998".equals(param1)) {
			// switch the media player implementation
			mpControl_stop();
			// Playback was stopped just before because setMediaControl does not stop the old
			// player. "native" is refused with "1" when the filter was unavailable at initialize.
			if (param2.equalsIgnoreCase("os")) {
				setMediaControl("os");
				responseCode = "0";
			}
			else if (param2.equalsIgnoreCase("native")) {
				if (!fForceFallback) {
					setMediaControl("native");
					responseCode = "0";
				}
				else {
					responseCode = "1";
				}
			}
			else {
				responseCode = "6";
			}
		}
		else if ("9997".equals(param1)) {
			// get the media player type
			responseCode = "0";
			param = mediaControlCurrent.getType();
		}
		else {
			responseCode = "6";
		}

		ArrayDataSetGenerator dataframe = new ArrayDataSetGenerator(cmd);

		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("Command", cmd);
		map.put("ResponseCode", responseCode);
		final Map<String, Object>  ioctlFilter = new HashMap<String, Object>();
		map.put("IoctlFilter", ioctlFilter);
		ioctlFilter.put("FilterId", filterId);
		if (param != null)
			ioctlFilter.put("Param", param);

		dataframe.setDataForXml(map);
		return dataframe;
	}

	/**
	 * Storage path reported through the provider interface: playinfo.dat under uie_musicplayer in
	 * the app's files directory. File(parent, child) keeps the child under the parent despite its
	 * leading slash. Needs the context set by getInstance(Context).
	 */
	@Override
	public String getStoragePath() {

		File file = new File(context.getFilesDir(), "/uie_musicplayer/playinfo.dat");

		return file.getAbsolutePath();
	}

	/**
	 * Logging callbacks forward unchanged to LPLog with the caller's tag.
	 */
	@Override
	public void e(String tag, String msg) {
		LPLog.e(tag, msg);
	}

	@Override
	public void w(String tag, String msg) {
		LPLog.w(tag, msg);
	}

	@Override
	public void d(String tag, String msg) {
		LPLog.d(tag, msg);
	}

	@Override
	public void v(String tag, String msg) {
		LPLog.v(tag, msg);
	}

}
