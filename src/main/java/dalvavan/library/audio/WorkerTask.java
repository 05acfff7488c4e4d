package dalvavan.library.audio;

/**
 * Marker for the streamer's worker threads.
 */
interface WorkerTask {
}
