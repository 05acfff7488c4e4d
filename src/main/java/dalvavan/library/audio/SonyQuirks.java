/*
 * Supplies the fixed flag value 0 through getFlags.
 */
package dalvavan.library.audio;

final class SonyQuirks extends FlagProvider {
  @Override
  public long getFlags() {
    return 0L;
  }
}
