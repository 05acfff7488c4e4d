package dalvavan.library.audio;

/**
 * Marker for the control side of the audio library.
 */
interface AudioLibraryControl {
}
