package dalvavan.library.audio;

/**
 * Implementation of the INITIALIZING state.
 */
final class InitializingState extends AudioState {
    public InitializingState() {
        // 110 matches the value Streamer.play returns on success.
        super(110, "INITIALIZING");
    }

    // initializing state
    @Override
    public synchronized int play(StreamInfo info, int startPos) {
        // Playback controls are refused with -1 while initializing.
        return -1;
    }

    @Override
    public synchronized int seek(int newpos, boolean wait) {
        return -1;
    }

    @Override
    public synchronized int pausePlayer() {
        return -1;
    }
}
