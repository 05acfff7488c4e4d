/*
 * Hands out a new LocationWebSocket on each create call; the requested sub-protocol is not read.
 */
package com.dalvavan.microserver.modules.location.websocket;

import com.dalvavan.microserver.MSWebSocket;
import com.dalvavan.microserver.MSWebSocketFactory;

public class LocationWebSocketFactory implements MSWebSocketFactory {

	@Override
	public MSWebSocket create(String subProtocol) {
		return new LocationWebSocket();
	}
}
