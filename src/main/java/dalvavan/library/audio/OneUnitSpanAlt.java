package dalvavan.library.audio;

/**
 * Returns a flag value of 1.
 */
final class OneUnitSpanAlt extends FlagProvider {
  @Override
  public long getFlags() {
    return 1L;
  }
}
