package dalvavan.library.audio.player;

import dalvavan.library.audio.player2.AudioTrackPlayer;

/**
 * Start callback that reports a fixed source handle as prepared, held in the field named position.
 */
class PositionRunnable implements AudioTrackPlayer.Callback {

	int position;

	final AudioTrackLooper owner;

	PositionRunnable(AudioTrackLooper owner) {
		this.owner = owner;
	}

	/**
	 * Returns this so the callback can be configured and passed in one expression.
	 */
	public AudioTrackPlayer.Callback setPosition(int sourceHandle) {
		this.position = sourceHandle;
		return this;
	}

	@Override
	public void run() {
		owner.streamer.notifyPrepared(position);
	}

}
