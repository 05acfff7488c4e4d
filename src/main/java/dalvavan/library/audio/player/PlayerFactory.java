package dalvavan.library.audio.player;

import dalvavan.library.audio.cache.GeneralCache;

/**
 * Makes the cache, player and looper of one stream.
 */
public interface PlayerFactory {
    GeneralCache createCache(PlayerContext request, int contentLength);

    Looper2 createLooper(PlayerContext request);

    Player createPlayer(PlayerContext request);
}
