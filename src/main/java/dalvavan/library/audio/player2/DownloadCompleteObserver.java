/*
 * Cache completion listener that, when a download finishes, logs and calls the player's
 * prepareExtractor(false) to reload the extractor over the completed data.
 */
package dalvavan.library.audio.player2;

import dalvavan.library.audio.cache.GeneralCache;
import dalvavan.library.audio.adts.AudioLogger;

class DownloadCompleteObserver implements GeneralCache.CompleteListener {
	final MediaFileMediaCodecPlayer player;

	DownloadCompleteObserver(MediaFileMediaCodecPlayer player) {
		this.player = player;
	}

	@Override
	public void onComplete() {
		AudioLogger.instance.debug("MediaFileMediaCodecPlayer", "download completed. reload extractor to calculate duration");
		player.prepareExtractor(false);
	}
}
