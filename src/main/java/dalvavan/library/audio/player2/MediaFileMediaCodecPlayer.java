/*
 * Player for a cached media file: it registers itself for download completion so its extractor is
 * reloaded, and treats reaching the end of the decoded input as completed playback.
 */
package dalvavan.library.audio.player2;

import android.media.MediaCodec;

import dalvavan.library.audio.cache.GeneralCache;
import dalvavan.library.audio.adts.AudioLogger;

public class MediaFileMediaCodecPlayer extends AbstractPlayer {
	public MediaFileMediaCodecPlayer(GeneralCache dataSource) {
		super(dataSource);
		dataSource.setCompleteListener(new DownloadCompleteObserver(this));
	}

	@Override
	protected PlayState resolveEndState(MediaCodec codec, int bufIndex) {
		AudioLogger.instance.debug("MediaFileMediaCodecPlayer", "reached to the end of buffer");
		return PlayState.COMPLETED;
	}
}
