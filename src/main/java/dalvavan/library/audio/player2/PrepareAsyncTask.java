package dalvavan.library.audio.player2;

import dalvavan.library.audio.adts.AudioLogger;

/**
 * Runs a blocking prepare off the caller's thread; prepareAsync() on AbstractPlayer starts it. Errors are
 * reported only if the player is still INIT and the data source was not cleared.
 */
class PrepareAsyncTask implements Runnable {
    final AbstractPlayer owner;

    PrepareAsyncTask(AbstractPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.prepareExtractor(true)) {
            owner.notifyPrepared();
        } else {
            AudioLogger.instance.debug("AbstractMediaCodecPlayer", "prepareExtractor failed with state=" + owner.state);
            if (owner.dataSource == null) {
                AudioLogger.instance.debug("AbstractMediaCodecPlayer", "cache file is removed because of stop action.");
                return;
            }
            // A null dataSource means the player was reset in the meantime, so no error is raised
            // then.
            if (owner.state == AbstractPlayer.PlayState.INIT) {
                owner.notifyError(108);
            }
        }
    }
}
