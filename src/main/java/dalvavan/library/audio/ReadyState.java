/*
 * READY (400) refuses seek; pause and stop return 400, so the machine stays READY.
 */
package dalvavan.library.audio;

final class ReadyState extends AudioState {
  public ReadyState() {
    super(400, "READY");
  }
  
  @Override
  public synchronized int seek(int pos, boolean force) {
    return -1;
  }
  
  // State not changed.
  @Override
  public synchronized int pausePlayer() {
    return 400;
  }
  
  // State not changed.
  @Override
  public synchronized int stopPlayer() {
    return 400;
  }
}
