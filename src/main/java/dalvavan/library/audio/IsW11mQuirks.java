/*
 * Mask 9 combines bits 1 and 8.
 */
package dalvavan.library.audio;

final class IsW11mQuirks extends FlagProvider {
	@Override
	public long getFlags() {
		// USE_AUDIOTRACK_FOR_PCM | STRICT_SIZE_REQUIRED
		return 9L;
	}
}
