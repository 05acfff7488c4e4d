/*
 * State 500, named DISABLED: play, seek, pause and stop return -1, disable reports 500, and
 * getCode may restart playback.
 */
package dalvavan.library.audio;

/**
 * Implementation of the DISABLED state.
 */
final class DisabledState extends AudioState {
    public DisabledState() {
        super(500, "DISABLED");
    }

    @Override
    public synchronized int play(StreamInfo info,int startPos) {
        // ignore the argument StreamInfo and startPos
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

    @Override
    public synchronized int stopPlayer() {
        // just do nothing;
        return -1;
    }


    @Override
    public synchronized int disable() {
        return 500;
    }

    @Override
    public synchronized int getCode() {
        // If the shared last state is 100, it asks streamer to play currentRequest from position
        // -1. A negative result stores 300; any other result, such as 110, is stored as is.
        if (AudioState.lastState == 100) {

            int streamerResult = streamer.play(currentRequest, -1);
            if (streamerResult < 0 ) {
                lastState = 300;
            } else {
                lastState = streamerResult;
            }
        }
        return lastState;
    }
}
