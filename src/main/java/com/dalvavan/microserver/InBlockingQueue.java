package com.dalvavan.microserver;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Carries a request body from the connection to its module, chunk by chunk; an empty chunk ends it.
 */
public class InBlockingQueue {

	private static final byte[] END = new byte[0];

	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

	void put(byte[] b, int off, int len) {
		byte[] chunk = new byte[len];
		System.arraycopy(b, off, chunk, 0, len);
		queue.add(chunk);
	}

	void end() {
		queue.add(END);
	}

	/**
	 * Waits for the end of the body and returns it whole.
	 */
	byte[] readAll() throws InterruptedException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] chunk = queue.take(); chunk != END; chunk = queue.take()) {
			body.write(chunk, 0, chunk.length);
		}
		return body.toByteArray();
	}
}
