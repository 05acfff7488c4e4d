/*
 * Checked exception whose message carries the given media sequence number.
 */
package dalvavan.library.audio.hls;

class ReachEndListException extends Exception {
	private static final long serialVersionUID = 0L;

	ReachEndListException(long sequence) {
		super("Reach End List. mediaSequence: " + sequence);
	}
}
