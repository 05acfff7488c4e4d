/*
 * Supplies the fixed flag value 5 through getFlags.
 */
package dalvavan.library.audio;

final class Is03Quirks extends FlagProvider {
  @Override
  public long getFlags() {
    return 5L;
  }
}
