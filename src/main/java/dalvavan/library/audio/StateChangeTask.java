/*
 * Carries one state code and stop reason for an AudioLibraryImpl in a TimerTask; when a Timer runs
 * it, run writes both values to the log.
 */
package dalvavan.library.audio;

import java.util.TimerTask;

import dalvavan.library.audio.adts.AudioLogger;

/**
 * TimerTask for broadcasting state changes in a different thread.
 */
class StateChangeTask extends TimerTask {
    final int state;
    final int stopReason;
    final AudioLibraryImpl impl;

    StateChangeTask(AudioLibraryImpl impl, int state, int stopReason) {
        super();
        this.impl = impl;
        this.state = state;
        this.stopReason = stopReason;
    }

    public void run() {
        AudioLogger.instance.info("AudioLibraryImpl",
                "notifyStateChange st=" + state + ", stopReason=" + stopReason);
    }
}
