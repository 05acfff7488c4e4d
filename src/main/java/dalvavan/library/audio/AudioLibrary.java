package dalvavan.library.audio;

/**
 * Java API of the audio library: playlist, playback control and status.
 */
public interface AudioLibrary {
    int getCaps();
    void setCaps(int caps);
    void setDestination(int destination);
    int addToPlaylist(StreamInfo[] infos);
    void addToPlaylist(String url, int codingType);
    String getMetadata();
    StreamInfo[] getPlaylist();
    int getStatus(StreamInfo info);
    String getVersion();
    int play();
    int play(int msecStartPos);
    int setPosition(StreamInfo streamInfo);
    int setPosition(StreamInfo streamInfo, boolean waitForBuffering);
    int pause(StreamInfo streamInfo);
    int resetPlaylist();
    int enableAudio();
    int disableAudio();
    int skip(StreamInfo streamInfo);
    int skipToPrev(StreamInfo streamInfo);
    int seek(int relativeOffset, boolean waitForBuffering);
    int stop(StreamInfo streamInfo);
    int setProperties(int properties);
}
