/*
 * Closeable server socket that yields an ISocket for each accepted connection.
 */
package com.dalvavan.microserver.lwipdriver;

import java.io.Closeable;
import java.io.IOException;

public interface IServerSocket extends Closeable {
	ISocket accept() throws IOException;
	void close() throws IOException;
}
