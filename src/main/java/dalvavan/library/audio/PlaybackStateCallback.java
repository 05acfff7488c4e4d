package dalvavan.library.audio;

/**
 * Told of each playback state change and its reason code.
 */
public interface PlaybackStateCallback {
    void notifyStateChange(int state, int reason);
}
