/*
 * Supplies the fixed flag value 1 through getFlags.
 */
package dalvavan.library.audio;

final class SamsungQuirks extends FlagProvider {
  @Override
  public long getFlags() {
    return 1L;
  }
}
