package com.dalvavan.microserver.lwipdriver;

import java.util.Map;

/**
 * A link to the head unit that carries the SLIP stream of the lwIP driver. All methods but
 * subscribe run on the main looper; IOThread posts its events there.
 */
public interface IBearer {

	enum State {
		LISTENING, CONNECTED, DISCONNECTED
	}

	void disable();

	void enable();

	/**
	 * @return what kind of link is connected, or null while none is
	 */
	Map getConnectInfo();

	int getPriority();

	State getState();

	void onError(String tag, int type, String message);

	void onUpdate(String tag, State state);

	void start();

	void stop();

	void subscribe(IBearerListener listener);
}
