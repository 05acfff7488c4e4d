/*
 * Hook that SegmentDownloader.start runs once the first segment is cached.
 */
package dalvavan.library.audio.hls;

abstract class Callback {
    abstract void call();
}
