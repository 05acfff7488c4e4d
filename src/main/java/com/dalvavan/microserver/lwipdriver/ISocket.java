package com.dalvavan.microserver.lwipdriver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One accepted connection of a bearer.
 */
public interface ISocket extends Closeable {
	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;
	void close() throws IOException;
}
