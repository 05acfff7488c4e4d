/*
 * Timer task, scheduled by GeneralLooper 20 ms after start, that asks the looper's player to
 * prepare the local URL built for the request's source handle.
 */
package dalvavan.library.audio.player;

import java.util.TimerTask;

class StreamTimerTask extends TimerTask {

	final PlayerContext request;
	final GeneralLooper looper;

	StreamTimerTask(GeneralLooper looper, PlayerContext request) {
		super();
		this.looper = looper;
		this.request = request;
	}

	@Override
	public void run() {
		looper.player.prepareUrl(request.getSourceHandle(), looper.buildUrl(request.getSourceHandle()));
	}
}
