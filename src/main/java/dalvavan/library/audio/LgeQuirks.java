/*
 * Supplies the fixed flag value 19 through getFlags.
 */
package dalvavan.library.audio;

final class LgeQuirks extends FlagProvider {
  @Override
  public long getFlags() {
    return 19L;
  }
}
