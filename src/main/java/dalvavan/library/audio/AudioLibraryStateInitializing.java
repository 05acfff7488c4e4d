/*
 * An initializing state that refuses play, pause and seek with -1, while stop, reset, enable and
 * disable keep the shared behaviour.
 */
package dalvavan.library.audio;

final class AudioLibraryStateInitializing extends AudioLibraryStates {
	public AudioLibraryStateInitializing(){
		super(AudioLibraryStateMachine.INITIALIZING, "INITIALIZING");
	}
	public int play(StreamInfo streamInfo,int pos){
		return -1;
	}
	public int pause(){
		return -1;
	}
	public int seek(int newpos, boolean waitBuffering) {
		return -1;
	}
}
