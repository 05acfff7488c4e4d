/*
 * RETRYING (800) refuses seek, play and pause with -1; stop keeps the base behavior, moving to
 * STOP and cancelling the reconnect.
 */
package dalvavan.library.audio;

final class RetryingState extends AudioState {
  public RetryingState() {
    super(800, "RETRYING");
  }

  @Override
  public synchronized int seek(int pos, boolean force) {
    return -1;
  }

  @Override
  public synchronized int play(StreamInfo info, int mode) {
    return -1;
  }

  @Override
  public synchronized int pausePlayer() {
    return -1;
  }
}
