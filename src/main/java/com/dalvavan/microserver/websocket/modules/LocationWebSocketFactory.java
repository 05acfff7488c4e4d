/*
 * Factory for websocket handlers that returns a new LocationWebSocket on every create call and
 * ignores the requested subprotocols.
 */
package com.dalvavan.microserver.websocket.modules;

import com.dalvavan.microserver.MSWebSocket;
import com.dalvavan.microserver.MSWebSocketFactory;

public class LocationWebSocketFactory implements MSWebSocketFactory {
    @Override
    public MSWebSocket create(String subProtocols) {
        return new LocationWebSocket();
    }
}
