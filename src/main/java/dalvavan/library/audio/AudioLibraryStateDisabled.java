/*
 * A disabled state in which play, stop, pause and seek are refused with -1 and a repeated disable
 * stays disabled.
 */
package dalvavan.library.audio;

final class AudioLibraryStateDisabled extends AudioLibraryStates {
	public AudioLibraryStateDisabled(){
		super(AudioLibraryStateMachine.DISABLED, "DISABLED");
	}
	public int enableAudio(){
	    // Returns the state recorded when audio was disabled, which is STOP after the base
	    // disableAudio and 0 just after init.
	    return stateBeforeDisabled;
	}
	public int disableAudio(){
		return AudioLibraryStateMachine.DISABLED;
	}
	public int play(StreamInfo streamInfo,int pos){
		return -1;
	}
	public int stop(){
		return -1;
	}
	public int pause(){
		return -1;
	}
	public int seek(int newpos, boolean waitBuffering) {
		return -1;
	}
}
