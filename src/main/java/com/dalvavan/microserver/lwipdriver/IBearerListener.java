/*
 * Callback for a bearer's state changes and for errors that carry a numeric code and a message.
 */
package com.dalvavan.microserver.lwipdriver;

public interface IBearerListener {
	void onUpdate(IBearer bearer, IBearer.State state);
	void onError(IBearer bearer, int rc, String message);
}
