/*
 * A playing state that keeps the shared behaviour but refuses play with -1.
 */
package dalvavan.library.audio;

final class AudioLibraryStatePlay extends AudioLibraryStates {
	public AudioLibraryStatePlay(){
		super(AudioLibraryStateMachine.PLAY, "PLAY");
	}
	public int play(StreamInfo streamInfo,int pos){
		return -1;
	}
}
