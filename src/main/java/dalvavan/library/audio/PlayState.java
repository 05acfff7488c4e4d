/*
 * PLAY (100) refuses play with -1; other operations use the base behavior.
 */
package dalvavan.library.audio;

final class PlayState extends AudioState {
  public PlayState() {
    super(100, "PLAY");
  }
  
  @Override
  public synchronized int play(StreamInfo info, int mode) {
    return -1;
  }
}
