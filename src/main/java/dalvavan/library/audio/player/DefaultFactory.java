package dalvavan.library.audio.player;

import dalvavan.library.audio.cache.GeneralCache;

/**
 * Default factory: HLS looper and player, plus a cache keyed by codec, source handle and
 * content length.
 */
public class DefaultFactory implements PlayerFactory {

	@Override
	public GeneralCache createCache(PlayerContext req, int contentLength) {
		return GeneralCache.create(req.getStreamer().getContext(), req.getCodec(), req.getSourceHandle(), contentLength);
	}

	@Override
	public Looper2 createLooper(PlayerContext request) {
		return new HlsLooper(request);
	}

	@Override
	public Player createPlayer(PlayerContext request) {
		return new HlsPlayer(request);
	}

}
