package dalvavan.library.audio;

/**
 * Returns a flag value of 0.
 */
final class ZeroUnitSpan extends FlagProvider {
  @Override
  public long getFlags() {
    return 0L;
  }
}
