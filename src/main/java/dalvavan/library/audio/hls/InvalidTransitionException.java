/*
 * Checked exception whose message records the parser state name and the tag name of a transition.
 */
package dalvavan.library.audio.hls;

class InvalidTransitionException extends Exception {
	private static final long serialVersionUID = 0L;

	InvalidTransitionException(String state, String tag) {
		super("Invalid transition. State: " + state + " tag: " + tag);
	}
}
