/*
 * Mask 5 is bits 1 and 4, replacing any manufacturer mask.
 */
package dalvavan.library.audio;

final class Is05Quirks extends FlagProvider {
	@Override
	public long getFlags() {
		// USE_AUDIOTRACK_FOR_PCM | REQUIRED_TO_HANDLE_HEAD_REQUEST
		return 5L;
	}
}
