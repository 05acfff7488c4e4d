/*
 * A buffering state that keeps the inherited behaviour but refuses play with -1.
 */
package dalvavan.library.audio;

final class AudioLibraryStateBuffering extends AudioLibraryStates {
	public AudioLibraryStateBuffering(){
		super(AudioLibraryStateMachine.BUFFERING, "BUFFERING");
	}
	public int play(StreamInfo streamInfo,int pos){
		return -1;
	}
}
