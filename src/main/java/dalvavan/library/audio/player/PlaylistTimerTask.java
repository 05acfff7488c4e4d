/*
 * Timer task that asks the HlsLooper's player to prepare the looper's URL for requestId with
 * ".m3u8" appended.
 */
package dalvavan.library.audio.player;

import java.util.TimerTask;

class PlaylistTimerTask extends TimerTask {

	final int requestId;
	final HlsLooper looper;

	PlaylistTimerTask(HlsLooper looper, int requestId) {
		super();
		this.looper = looper;
		this.requestId = requestId;
	}

	@Override
	public void run() {
		looper.player.prepareUrl(requestId, looper.buildUrl(requestId) + ".m3u8");
	}
}
