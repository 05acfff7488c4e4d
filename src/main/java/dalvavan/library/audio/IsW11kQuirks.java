/*
 * Mask 10 is bits 2 and 8 combined.
 */
package dalvavan.library.audio;

final class IsW11kQuirks extends FlagProvider {
	@Override
	public long getFlags() {
		// MEDIAPLAYER_RECONNECT_REQUIRED | STRICT_SIZE_REQUIRED
		return 10L;
	}
}
