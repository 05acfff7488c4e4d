package dalvavan.library.audio;

/*
 * Callback for streamer events; the variant with a code falls back to onEvent().
 */
public abstract class StreamListener {
	/**
	 * Subclasses that ignore codes only need to implement onEvent.
	 */
	public void onEventWithCode(int code) {
		onEvent();
	}
	
    public abstract void onEvent();
}
