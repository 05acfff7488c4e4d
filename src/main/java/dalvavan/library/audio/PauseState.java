/*
 * PAUSE (200) keeps every base operation, so play with a null request resumes the current one.
 */
package dalvavan.library.audio;

final class PauseState extends AudioState {
  public PauseState() {
    super(200, "PAUSE");
  }
}
