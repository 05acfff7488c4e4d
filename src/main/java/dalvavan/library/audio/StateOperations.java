package dalvavan.library.audio;

/**
 * Marker for the playback operations shared by the states and the state machine.
 */
interface StateOperations {
}
