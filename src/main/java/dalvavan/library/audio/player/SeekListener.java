package dalvavan.library.audio.player;

import dalvavan.library.audio.cache.GeneralCache;

/**
 * Ends a seek that waited for buffering: once the cache holds the target, the player resumes
 * there and the streamer reports the buffering as complete.
 */
class SeekListener implements GeneralCache.ThresholdListener {
	private final MediaFilePlayer player;
	private int target;

	SeekListener(MediaFilePlayer player) {
		this.player = player;
	}

	SeekListener withTarget(int msec) {
		this.target = msec;
		return this;
	}

	@Override
	public void onThreshold() {
		synchronized (player) {
			if (player.mediaPlayer == null) {
				return;
			}
			player.mediaPlayer.seekTo(target);
			player.mediaPlayer.start();
		}
		player.streamer.notifySeekComplete(player.request.getSourceHandle());
	}
}
