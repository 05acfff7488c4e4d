package dalvavan.library.audio.player;

/**
 * Feeds one stream's data to its player.
 */
public interface Looper2 {
    /**
     * Starts with the first chunk and returns when the stream ends or is cancelled; false means
     * the stream could not be played.
     */
    boolean start(byte[] firstChunk);

    void cancel();
}
