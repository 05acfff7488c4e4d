/*
 * Timer job for a SegmentDownloader: each run downloads segments, but once segmentIndex has passed
 * every listed segment while the buffer ring reports a pending download, it first refreshes the
 * playlist and skips the run if that refresh fails.
 */
package dalvavan.library.audio.hls;

import java.util.TimerTask;

class PlaylistRefreshTask extends TimerTask {
	final SegmentDownloader playlist;

	PlaylistRefreshTask(SegmentDownloader playlist) {
		super();
		this.playlist = playlist;
	}

	@Override
	public void run() {
		if (playlist.segmentIndex >= playlist.segments.size() && playlist.bufferRing.hasPendingDownload() && !playlist.refreshPlaylist()) {
			return;
		}
		playlist.downloadSegments();
	}
}
