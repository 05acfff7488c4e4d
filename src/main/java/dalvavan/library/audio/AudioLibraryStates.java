/*
 * Holds a single shared instance of each playback state and the default command handling that
 * those states inherit. init must run first: it fills the table, stores the media player and
 * clears the shared fields. Callers get a state object through getInstance, call a command on it
 * and receive an int state code, or -1 when the command is refused. They then look up the next
 * state with that code. All state objects share the static player, the current stream and the
 * state to restore after a disable.
 */
package dalvavan.library.audio;

import android.util.Log;
import android.util.SparseArray;

public abstract class AudioLibraryStates implements IState {
    private static final String TAG = "AudioLibrary";
    /**
     * Maps a state code to its single instance; it stays null until init, so getInstance before
     * init throws NullPointerException.
     */
    private static SparseArray<AudioLibraryStates> states;
    protected static UIEMediaPlayer mediaPlayer;
    /**
     * Set to STOP by disableAudio and read back by the disabled state's enableAudio.
     */
    protected static int stateBeforeDisabled;
    protected static StreamInfo currentPlayingStream;
    protected final int defaultState;
    protected final String friendlyName;
    /**
     * Calling init again reuses the table but replaces every instance and resets the current
     * stream and the saved state.
     */
    public static void init(UIEMediaPlayer mp) {
        if(states == null){
            states = new SparseArray<AudioLibraryStates>();
        }
        states.put(PLAY, new AudioLibraryStatePlay());
        states.put(PAUSE, new AudioLibraryStatePause());
        states.put(STOP, new AudioLibraryStateStop());
        states.put(READY, new AudioLibraryStateReady());
        states.put(INITIALIZING, new AudioLibraryStateInitializing());
        states.put(DISABLED, new AudioLibraryStateDisabled());
        states.put(BUFFERING, new AudioLibraryStateBuffering());
        mediaPlayer = mp;
        stateBeforeDisabled = 0;
        currentPlayingStream = null;
    }
    public static AudioLibraryStates getInstance(int st){
        return states.get(st);
    }
    public AudioLibraryStates(int defaultState, String name){
        this.defaultState = defaultState;
        this.friendlyName = name;
    }

    public final int getState() {
        return getState(null);
    };

    ;

    /**
     * When info is non-null, it is filled in place from the player's stream info, or with zeros
     * when the player has none, and always gets this state's code. Either way the result is this
     * state's own code.
     */
    public final int getState(StreamInfo info) {
		if (info != null) {
            Log.d(TAG, "getState is filling StreamInfo");
            StreamInfo si = mediaPlayer.getStreamInfo();
            if (si != null) {
                info.setPos(si.getPos());
                info.setBufferedLength(si.getBufferedLength());
                info.setLength(si.getLength());

                info.setStatusCode(this.defaultState);
            } else {
                info.setPos(0);
                info.setBufferedLength(0);
                info.setLength(0);
                info.setStatusCode(defaultState);
            }
        }
        return this.defaultState;
    }

    ;

    public final String getName() {
        return friendlyName;
    }

    ;

    public final void resetPlaylist() {
        currentPlayingStream = null;
    }

    ;

    /**
     * A null stream means the stream that last played. If there is no such stream, it returns -1
     * without touching the player.
     */
    public int play(StreamInfo streamInfo, int msecStartPos) {
        int newstate = -1;
        if (streamInfo == null) streamInfo = currentPlayingStream;
        if (streamInfo != null) {
            newstate = mediaPlayer.play(streamInfo, msecStartPos);
            Log.d(TAG, "mediaPlayer.play returns " + newstate);
            // Only a positive result records the stream as current. For example, with null input
            // and current stream X, a player result of 0 returns this state's code and X stays
            // current.
            if (newstate > 0) currentPlayingStream = streamInfo;
            if (newstate == 0) newstate = this.defaultState;
        }
        return newstate;
    }

    ;

    public int reset() {
        mediaPlayer.reset();
        return READY;
    }

    ;

    /**
     * Returns the player's code unchanged, so a 0 here is not mapped to this state's code the way
     * play and seek map it.
     */
    public int pause() {
        int newstate = mediaPlayer.pause();
        Log.d(TAG, "mediaplayer.pause return " + newstate);
        return newstate;
    }

    ;

    public int stop() {
        mediaPlayer.stop();
        return STOP;
    }

    ;

    public int seek(int newpos, boolean waitBuffering) {
        int newstate = mediaPlayer.seek(newpos, waitBuffering);
        Log.d(TAG, "mediaplayer.seek return " + newstate);
        if (newstate == 0) newstate = this.defaultState;
        return newstate;
    }

    ;

    public int enableAudio() {
        return this.defaultState;
    }

    /**
     * Stops playback and makes enable return to STOP, whatever state audio was disabled from.
     */
    public int disableAudio() {
        mediaPlayer.stop();
        stateBeforeDisabled = STOP;
        return DISABLED;
    }

    public String[] info() {
        String[] s;
        s = mediaPlayer.info();
        return s;
    }

    public byte[][] getStreamMetadata() {
        return mediaPlayer.getStreamMetadata();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }
}
