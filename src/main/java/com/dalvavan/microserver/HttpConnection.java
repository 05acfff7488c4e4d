package com.dalvavan.microserver;

import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.http.RequestLine;
import com.dalvavan.microserver.modules.NotFoundModuleFactory;
import com.dalvavan.microserver.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

/**
 * One HTTP/1.1 client connection: reads each request, hands it to the module mounted under its
 * first path segment and writes the module's response, until either side closes.
 */
class HttpConnection implements Runnable {

	private static final String TAG = "HttpConnection";
	private static final int KEEP_ALIVE_TIMEOUT = 60 * 1000;
	private static final int POLL_MILLIS = 200;

	private final MicroServer server;
	private final Socket socket;
	private final Executor executor;
	private PushbackInputStream in;
	private OutputStream out;

	HttpConnection(MicroServer server, Socket socket, Executor executor) {
		this.server = server;
		this.socket = socket;
		this.executor = executor;
	}

	@Override
	public void run() {
		try {
			in = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()), 1);
			out = new BufferedOutputStream(socket.getOutputStream());
			HttpRequestInfo req;
			while ((req = readHead()) != null && exchange(req)) {
				// keep-alive: next request
			}
		} catch (IOException e) {
			MicroServer.Logger.d(TAG, "connection ended: " + e);
		} finally {
			Utils.closeQuietly(socket);
			server.connectionClosed(socket);
		}
	}

	/**
	 * Serves one request.
	 * @return true to keep the connection for the next request
	 */
	private boolean exchange(HttpRequestInfo req) throws IOException {
		MicroServer.Logger.d(TAG, req.toString());
		if ("CONNECT".equals(req.getMethod())) {
			ConnectTunnel.run(server, req, socket, in, out);
			return false;
		}
		MSModule proxy = HttpProxyModule.intercept(server, req);
		if (proxy == null) {
			req = HttpProxyModule.localRequest(server, req);
		}
		String key = proxy != null ? null : mountKey(req.getRequestUri());
		MSConfig config = server.getConfig();
		MSWebSocketFactory webSocket = key == null ? null : config.getWebSocketFactory(key);
		if (webSocket != null && "websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) {
			new WebSocketConnection(socket, in, out).serve(req, webSocket.create(key));
			return false;
		}
		MSModuleFactory factory = key == null ? null : config.getModuleFactory(key);
		if (factory == null) {
			factory = new NotFoundModuleFactory();
		}
		final MSModule module = proxy != null ? proxy : factory.create();
		InBlockingQueue inq = new InBlockingQueue();
		OutBlockingQueue outq = new OutBlockingQueue();
		module.setDigestAuth(key == null ? null : config.getDigestAuth(key));
		module.init(req, inq, outq, new UAConnectionCloser() {
			@Override
			public void close() {
				Utils.closeQuietly(socket);
			}
		}, key);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				module.start();
			}
		});
		try {
			readBody(req, inq);
		} catch (IOException e) {
			module.cancel();
			module.finished();
			throw e;
		}
		return writeResponse(req, module, outq);
	}

	/**
	 * @return the first path segment of a request target ("/kvs" for "/kvs/a?b"), or null
	 */
	static String mountKey(String target) {
		int end = target.length();
		for (char c : new char[] { '?', '#' }) {
			int i = target.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		String path = target.substring(0, end);
		if (!path.startsWith("/")) {
			return null;
		}
		int slash = path.indexOf('/', 1);
		return slash < 0 ? path : path.substring(0, slash);
	}

	private HttpRequestInfo readHead() throws IOException {
		socket.setSoTimeout(KEEP_ALIVE_TIMEOUT);
		String line;
		try {
			do {
				line = readLine();
				if (line == null) {
					return null;
				}
			} while (line.isEmpty());
		} catch (SocketTimeoutException e) {
			return null;
		}
		String[] parts = line.split(" ");
		if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
			writeSimple(out, 400);
			return null;
		}
		List<Header> headers = new ArrayList<Header>();
		while ((line = readLine()) != null && !line.isEmpty()) {
			addHeader(headers, line);
		}
		if (line == null) {
			return null;
		}
		return new HttpRequestInfo(new RequestLine(parts[0], parts[1], parts[2]), headers);
	}

	private void readBody(HttpRequestInfo req, InBlockingQueue inq) throws IOException {
		try {
			if ("100-continue".equalsIgnoreCase(req.getHeader("Expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
				out.flush();
			}
			String te = req.getHeader("Transfer-Encoding");
			if (te != null && te.toLowerCase(java.util.Locale.US).contains("chunked")) {
				while (true) {
					String line = readLine();
					if (line == null) {
						throw new EOFException();
					}
					long size = chunkSize(line);
					if (size == 0) {
						while ((line = readLine()) != null && !line.isEmpty()) {
							// trailer headers are dropped
						}
						break;
					}
					copyBody(size, inq);
					readLine();
				}
			} else if (req.getContentLength() > 0) {
				copyBody(req.getContentLength(), inq);
			}
		} finally {
			inq.end();
		}
	}

	private void copyBody(long size, InBlockingQueue inq) throws IOException {
		byte[] buf = new byte[8192];
		while (size > 0) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, size));
			if (n < 0) {
				throw new EOFException();
			}
			inq.put(buf, 0, n);
			size -= n;
		}
	}

	/**
	 * Writes what the module puts into its queue until the response ends, the module closes the
	 * connection or the client goes away (the module is then canceled).
	 * @return true to keep the connection
	 */
	private boolean writeResponse(HttpRequestInfo req, MSModule module, OutBlockingQueue outq) throws IOException {
		String connection = req.getHeader("Connection");
		boolean http11 = "HTTP/1.1".equals(req.getRequestLine().getProtocolVersion());
		boolean keepAlive = http11 && !"close".equalsIgnoreCase(connection) && !AbstractMSModuleImpl.isActiveClose();
		boolean probing = true;
		OutputStream body = null;
		ChunkedOutputStream chunked = null;
		try {
			while (true) {
				OutBlockingQueue.Item item = outq.poll(POLL_MILLIS);
				if (item == null) {
					if (socket.isClosed()) {
						module.cancel();
						return false;
					}
					if (probing) {
						int gone = probeClient();
						if (gone < 0) {
							module.cancel();
							return false;
						}
						probing = gone == 0;
					}
					continue;
				}
				if (item.headers != null) {
					List<Header> headers = item.headers;
					boolean hasLength = false;
					boolean closeAsked = false;
					for (Iterator<Header> it = headers.iterator(); it.hasNext();) {
						Header h = it.next();
						if (h.getName().equalsIgnoreCase("Content-Length")) {
							if (item.gzip) {
								it.remove();
							} else {
								hasLength = true;
							}
						} else if (h.getName().equalsIgnoreCase("Connection") && "close".equalsIgnoreCase(h.getValue())) {
							closeAsked = true;
						}
					}
					keepAlive = keepAlive && !closeAsked;
					boolean noBody = !hasBody(req.getMethod(), item.status);
					if (item.gzip) {
						headers.add(new BasicHeader("Content-Encoding", "gzip"));
					}
					if (!hasLength && http11 && !noBody) {
						headers.add(new BasicHeader("Transfer-Encoding", "chunked"));
					}
					if (!keepAlive && !closeAsked) {
						headers.add(new BasicHeader("Connection", "close"));
					}
					writeHead(out, item.status, item.reason, headers);
					body = out;
					if (!hasLength && http11 && !noBody) {
						body = chunked = new ChunkedOutputStream(out);
					}
					if (item.gzip && !noBody) {
						body = new GZIPOutputStream(body, true);
					}
				} else if (item.data != null) {
					body.write(item.data);
				} else if (item.end) {
					if (body instanceof GZIPOutputStream) {
						((GZIPOutputStream) body).finish();
					}
					if (chunked != null) {
						chunked.finish();
					}
					out.flush();
					return keepAlive && !item.closeConnection;
				}
				if (outq.isEmpty()) {
					out.flush();
				}
			}
		} catch (InterruptedException e) {
			module.cancel();
			return false;
		} catch (IOException e) {
			module.cancel();
			throw e;
		} finally {
			module.finished();
		}
	}

	/**
	 * Looks whether the client closed its side while the module works.
	 * @return -1 gone, 0 no sign yet, 1 it sent more (a next request), so no need to look again
	 */
	private int probeClient() throws IOException {
		socket.setSoTimeout(1);
		try {
			int b = in.read();
			if (b < 0) {
				return -1;
			}
			in.unread(b);
			return 1;
		} catch (SocketTimeoutException e) {
			return 0;
		}
	}

	static void writeHead(OutputStream out, int status, String reason, List<Header> headers) throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
				.append(reason == null || reason.isEmpty() ? reasonPhrase(status) : reason).append("\r\n");
		for (Header h : headers) {
			sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes("UTF-8"));
	}

	static void writeSimple(OutputStream out, int status) throws IOException {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Length", "0"));
		headers.add(new BasicHeader("Connection", "close"));
		writeHead(out, status, null, headers);
		out.flush();
	}

	/**
	 * Adds a "name: value" head line to headers; a line without a name is skipped.
	 */
	static void addHeader(List<Header> headers, String line) {
		int colon = line.indexOf(':');
		if (colon > 0) {
			headers.add(new BasicHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
		}
	}

	/** Whether an answer with this status to this method carries a body: none for HEAD, 1xx, 204 and 304. */
	static boolean hasBody(String method, int status) {
		return !"HEAD".equals(method) && status >= 200 && status != 204 && status != 304;
	}

	/**
	 * @return the size of a chunk from its size line, extensions after ';' left out
	 */
	static long chunkSize(String line) throws IOException {
		int semi = line.indexOf(';');
		try {
			return Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
		} catch (NumberFormatException e) {
			throw new IOException("bad chunk size", e);
		}
	}

	static String reasonPhrase(int status) {
		switch (status) {
		case 200: return "OK";
		case 204: return "No Content";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 500: return "Internal Server Error";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		default: return "Status " + status;
		}
	}

	/**
	 * @return one line without its CR LF, or null at the end of the stream
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b < 0 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	/**
	 * The chunked transfer coding of a response body.
	 */
	private static class ChunkedOutputStream extends FilterOutputStream {
		ChunkedOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return;
			}
			out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1"));
			out.write(b, off, len);
			out.write("\r\n".getBytes("ISO-8859-1"));
		}

		void finish() throws IOException {
			out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
		}
	}
}
