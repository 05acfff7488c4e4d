/*
 * STOP (300) refuses seek with -1; other operations use the base behavior.
 */
package dalvavan.library.audio;

final class StopState extends AudioState {
  public StopState() {
    super(300, "STOP");
  }
  
  @Override
  public synchronized int seek(int pos, boolean force) {
    return -1;
  }
}
