package dalvavan.library.audio.player;

import dalvavan.library.audio.StreamInfo;

/**
 * One stream's playback, driving a MediaPlayer2 engine.
 */
public interface Player {
    /**
     * Resumes a paused source from startMs (-1 keeps the saved position); returns the new state
     * or -1.
     */
    int play(StreamInfo stream, int startMs);

    /**
     * True while an engine exists.
     */
    boolean isBuffering();

    boolean isPlaying();

    /**
     * Returns 200 when paused, or -1.
     */
    int pause();

    void stop();

    /**
     * Position, length and buffered length of the source.
     */
    StreamInfo getSource();

    void setVolume(float left, float right);

    /**
     * Returns the new state (100, 200, 300 or 700), or -1.
     */
    int seek(int msec, boolean waitBuffering);

    boolean prepareUrl(int sourceHandle, String url);

    boolean prepareFileDescriptor(int sourceHandle, int startMs);
}
