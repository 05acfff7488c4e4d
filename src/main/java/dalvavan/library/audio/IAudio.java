/*
 * Describes the public audio control surface: playlist management, playback commands (play, pause,
 * stop, skip, seek, set position), status and stream info queries, capability flags, enabling and
 * disabling audio, and version and metadata lookups. Most calls return an int code.
 */
package dalvavan.library.audio;

public interface IAudio {
	public int disableAudio();
	public int enableAudio();
	public int stop(StreamInfo streamInfo);
	public int play();
	public int play(int targetIndex);
	public int setPosition(StreamInfo streamInfo,boolean wait);
	public int setPosition(StreamInfo streamInfo);
	public int pause(StreamInfo streamInfo);
	public StreamTypeInfo[] getConfiguration(String string);
	public int resetPlaylist();
	public StreamInfo[] getPlaylist();
	public String[] info();
	public int getCaps();
	public void setCaps(int caps);
	public int getStatus(StreamInfo streamInfo);
	public int addToPlaylist(StreamInfo[] streamInfo);
	public int skip(StreamInfo streamInfo);
	public String getVersion();
	public String getMetadata();
	/**
	 * The seek position is an int; waitBuffering has the same meaning as in the state classes'
	 * seek.
	 */
	public int seek(int newpos, boolean waitBuffering);
}
