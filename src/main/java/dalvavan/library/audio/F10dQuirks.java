/*
 * Returns an empty mask; as a model entry, it clears any manufacturer bits.
 */
package dalvavan.library.audio;

final class F10dQuirks extends FlagProvider {
	@Override
	public long getFlags() {
		return 0L;
	}
}
