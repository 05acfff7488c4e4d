/*
 * A pause state with no overrides; every command uses the shared behaviour.
 */
package dalvavan.library.audio;

final class AudioLibraryStatePause extends AudioLibraryStates {
	public AudioLibraryStatePause(){
		super(AudioLibraryStateMachine.PAUSE, "PAUSE");
	}
}
