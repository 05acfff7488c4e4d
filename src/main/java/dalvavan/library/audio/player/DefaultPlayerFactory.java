package dalvavan.library.audio.player;

import dalvavan.library.audio.AudioDeviceQuirks;
import dalvavan.library.audio.cache.GeneralCache;

/**
 * Factory for a media file of known size: it is cached whole and played from the cache file.
 */
public class DefaultPlayerFactory implements PlayerFactory {

	@Override
	public GeneralCache createCache(PlayerContext request, int contentLength) {
		return GeneralCache.create(request.getStreamer().getContext(), request.getCodec(), request.getSourceHandle(), contentLength);
	}

	@Override
	public Looper2 createLooper(PlayerContext request) {
		return new MediaFileLooper(request);
	}

	/**
	 * Quirk flag 8 (STRICT_SIZE_REQUIRED) selects the player that only reads bytes already
	 * cached.
	 */
	@Override
	public Player createPlayer(PlayerContext request) {
		if (AudioDeviceQuirks.hasFlag(8L)) {
			return new MediaFileStrictPlayer(request);
		}
		return new MediaFilePlayer(request);
	}
}
