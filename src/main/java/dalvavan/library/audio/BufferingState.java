/*
 * State 700, named BUFFERING, in which play requests are refused with -1.
 */
package dalvavan.library.audio;

/**
 * Implementation of the BUFFERING state.
 */
final class BufferingState extends AudioState {
    public BufferingState() {
        super(700, "BUFFERING");
    }

    @Override
    public synchronized int play(StreamInfo info, int startPos) {
        return -1;
    }
}
