/*
 * Declares a factory that builds an MSWebSocket for a given info path.
 */
package com.dalvavan.microserver;

public interface MSWebSocketFactory {
	MSWebSocket create(String infoPath);
}
