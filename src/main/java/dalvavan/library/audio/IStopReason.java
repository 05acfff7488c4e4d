package dalvavan.library.audio;

/**
 * Reason codes paired with a stop or pause. The 1xx codes go with a stop, the 2xx codes with a
 * pause, and NO_STOP means neither.
 */
public interface IStopReason {
	public static final int NO_STOP = 0;
	public static final int STOPPED_EOF = 100;					///< player is stopped because it reached EOF.(reached at end of the playlist)
	public static final int STOPPED_USER_ACTION = 101;			///< player is stopped as a result of user's explicit stop command.
	public static final int STOPPED_AUDIO_INTERRUPTED = 102;	///< player is stopped because audio was allocated by other app.
	public static final int STOPPED_INCOMING_CALL = 103;		///< player is stopped because there was incoming phone call.
	public static final int STOPPED_ERROR = 104;				///< player is stopped because of error.
	
	public static final int PAUSED_USER_ACTION = 200;			///< player is paused as a result of user's explicit pause action.
	public static final int PAUSED_AUDIO_INTERRUPTED = 201;		///< player is paused because audio was allocated by other app.
	public static final int PAUSED_INCOMING_CALL = 202;			///< player is paused because there was incoming phone call.
}
