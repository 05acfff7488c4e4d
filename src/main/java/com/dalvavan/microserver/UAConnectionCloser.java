package com.dalvavan.microserver;

/**
 * Closes the connection to the user agent at once, in the middle of a response.
 */
public interface UAConnectionCloser {
	void close();
}
