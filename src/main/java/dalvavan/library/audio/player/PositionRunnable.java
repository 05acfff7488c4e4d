/*
 * Bridges AudioTrackPlayer's start callback to the streamer: AudioTrackLooper sets the handle
 * through the chained setSourceHandle, and run forwards it as notifyPrepared.
 */
package dalvavan.library.audio.player;

import dalvavan.library.audio.player2.AudioTrackPlayer;

/**
 * Start callback that reports a fixed source handle as prepared.
 */
class PositionRunnable implements AudioTrackPlayer.Callback {

	int sourceHandle;

	final AudioTrackLooper owner;

	PositionRunnable(AudioTrackLooper owner) {
		this.owner = owner;
	}

	public AudioTrackPlayer.Callback setSourceHandle(int sourceHandle) {
		this.sourceHandle = sourceHandle;
		return this;
	}

	@Override
	public void run() {
		owner.streamer.notifyPrepared(sourceHandle);
	}

}
