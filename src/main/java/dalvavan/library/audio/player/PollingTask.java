/*
 * Timer task that copies the strict player's current playback position into pollingPosition on
 * each run, whenever a media player exists.
 */
package dalvavan.library.audio.player;

import java.util.TimerTask;

import dalvavan.library.audio.adts.AudioLogger;

class PollingTask extends TimerTask {
	MediaFileStrictPlayer player;

	PollingTask(MediaFileStrictPlayer player){
		this.player = player;
	}
	
	@Override
	public void run() {
		if (player.mediaPlayer != null) {
			player.pollingPosition = player.mediaPlayer.getCurrentPosition();
			AudioLogger.debug("MediaFileStrictPlayer", "polling: "+player.pollingPosition);
		}
	}
	
}
