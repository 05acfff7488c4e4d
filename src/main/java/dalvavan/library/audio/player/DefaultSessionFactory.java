/*
 * Builds the cache, player and looper for one playback request, choosing the looper from the
 * request's codec and the device quirk flags; the player is always a StreamingPlayer.
 */
package dalvavan.library.audio.player;

import dalvavan.library.audio.AudioDeviceQuirks;
import dalvavan.library.audio.cache.GeneralCache;

public class DefaultSessionFactory implements PlayerFactory {
	@Override
	public GeneralCache createCache(PlayerContext request, int contentLength) {
        return GeneralCache.create(request.getStreamer().getContext(), request.getCodec(), request.getSourceHandle(), contentLength);
	}

	/**
	 * With codec 1, quirk flag 1 or 32 selects the AudioTrack looper; flag 32 otherwise
	 * selects the MediaCodec streaming worker.
	 */
	@Override
	public Looper2 createLooper(PlayerContext request) {
		// Flag 1 alone matters only for codec 1; any other codec without flag 32 falls through to
		// GeneralLooper.
		if (request.getCodec() == 1
				&& AudioDeviceQuirks.hasFlag(1L)) {
            return new AudioTrackLooper(request);
        } else if (AudioDeviceQuirks.hasFlag(32L)) {
            if (request.getCodec() == 1) {
                return new AudioTrackLooper(request);
            } else {
                return new StreamingWorker(request);
            }
		}else {
			return new GeneralLooper(request);
		}
	}

	@Override
	public Player createPlayer(PlayerContext request) {
		return new StreamingPlayer(request);
	}
}
