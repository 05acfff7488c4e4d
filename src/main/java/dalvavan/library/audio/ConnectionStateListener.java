package dalvavan.library.audio;

/**
 * Told when a connection of the given type changes state.
 */
public interface ConnectionStateListener {
    void onConnectionStateChanged(int connectionType, int connectionState);
}
