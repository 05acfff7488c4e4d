/*
 * A stopped state that keeps the shared behaviour but refuses seek with -1.
 */
package dalvavan.library.audio;

final class AudioLibraryStateStop extends AudioLibraryStates {
	public AudioLibraryStateStop(){
		super(AudioLibraryStateMachine.STOP, "STOP");
	}
	public int seek(int newpos, boolean waitBuffering) {
		return -1;
	}
}
