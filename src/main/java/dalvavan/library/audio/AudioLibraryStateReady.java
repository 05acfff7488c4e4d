/*
 * A ready state in which stop and pause are no-ops that stay READY and seek is refused with -1.
 */
package dalvavan.library.audio;

final class AudioLibraryStateReady extends AudioLibraryStates {
	public AudioLibraryStateReady(){
		super(AudioLibraryStateMachine.READY, "READY");
	}
	/**
	 * Returns READY without calling the media player, unlike the base stop.
	 */
	public int stop(){
		return AudioLibraryStateMachine.READY;
	}
	public int pause(){
		return AudioLibraryStateMachine.READY;
	}
	public int seek(int newpos, boolean waitBuffering) {
		return -1;
	}
}
