package com.dalvavan.microserver;

import com.dalvavan.microserver.http.Header;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Carries a response from its module to the connection: the head, the body in chunks, then the end.
 */
public class OutBlockingQueue {

	static class Item {
		int status;
		String reason;
		List<Header> headers;
		boolean gzip;
		byte[] data;
		boolean end;
		boolean closeConnection;
	}

	private final BlockingQueue<Item> queue = new LinkedBlockingQueue<Item>();

	void putHead(int status, String reason, List<Header> headers, boolean gzip) {
		Item item = new Item();
		item.status = status;
		item.reason = reason;
		item.headers = headers;
		item.gzip = gzip;
		queue.add(item);
	}

	void putData(byte[] b, int off, int len) {
		Item item = new Item();
		item.data = new byte[len];
		System.arraycopy(b, off, item.data, 0, len);
		queue.add(item);
	}

	void putEnd(boolean closeConnection) {
		Item item = new Item();
		item.end = true;
		item.closeConnection = closeConnection;
		queue.add(item);
	}

	Item poll(long millis) throws InterruptedException {
		return queue.poll(millis, TimeUnit.MILLISECONDS);
	}

	boolean isEmpty() {
		return queue.isEmpty();
	}
}
