package dalvavan.library.audio.player2;

/**
 * MediaPlayer2 engine; the listener types are MediaPlayer2's.
 */
public interface AudioPlayer extends MediaPlayer2 {
}
