package com.dalvavan.microserver;

import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.http.HttpRequestBase;
import com.dalvavan.microserver.http.RequestLine;
import com.dalvavan.microserver.http.StatusLine;
import com.dalvavan.microserver.modules.HttpException;
import com.dalvavan.microserver.modules.MSHTTPProxyRequestInterceptor;
import com.dalvavan.microserver.modules.MSHTTPProxyResponseInterceptor;
import com.dalvavan.microserver.modules.MSHTTPProxyResponseInterceptor.BytePack;
import com.dalvavan.microserver.modules.MaxRedirectException;
import com.dalvavan.microserver.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The forward proxy: a request whose target is an absolute URI for another host is sent there, once
 * the registered request interceptors have seen it, and the answer is relayed through the response
 * interceptors that take it on. Redirects are followed up to MAX_REDIRECTS.
 */
class HttpProxyModule extends AbstractMSModuleImpl {

	private static final String TAG = "HttpProxyModule";
	private static final int MAX_REDIRECTS = 5;
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;
	private static final List<Integer> REDIRECTS = Arrays.asList(301, 302, 303, 307, 308);
	/** Headers of one connection, not passed on; Expect too, as the body is sent whole. */
	private static final List<String> HOP_BY_HOP = Arrays.asList("connection", "keep-alive", "proxy-connection",
			"proxy-authorization", "proxy-authenticate", "te", "trailer", "transfer-encoding", "upgrade", "expect");

	private final HttpRequestBase request;
	private final int status;
	private final List<MSHTTPProxyResponseInterceptor> interceptors;
	private volatile Socket upstream;
	private boolean responding = false;

	/**
	 * @param request the request to forward, or null to answer status
	 */
	private HttpProxyModule(HttpRequestBase request, int status, List<MSHTTPProxyResponseInterceptor> interceptors) {
		this.request = request;
		this.status = status;
		this.interceptors = interceptors;
	}

	/**
	 * Runs the registered request interceptors over a request.
	 * @return the module that answers it in place of a mounted one: one that forwards it, or one that
	 *         answers an interceptor's HttpException; null to serve it here
	 */
	static MSModule intercept(MicroServer server, HttpRequestInfo req) {
		HttpRequestBase request;
		try {
			request = new HttpRequestBase(req.getMethod(), toUri(req.getRequestUri()), req.getHeaders());
		} catch (URISyntaxException e) {
			return null;
		}
		MSConfig config = server.getConfig();
		try {
			for (MSHTTPProxyRequestInterceptor interceptor : config.getHTTPProxyRequestInterceptors()) {
				request = interceptor.doIntercept(request);
			}
		} catch (HttpException e) {
			return new HttpProxyModule(null, e.getStatusCode(), null);
		}
		URI uri = request.getURI();
		if (!isAbsolute(uri) || server.isRequestToMe(uri.getHost(), port(uri))) {
			return null;
		}
		return new HttpProxyModule(request, 0, config.getHTTPProxyResponseInterceptors());
	}

	/**
	 * @return req, with an absolute target that names this server cut to its path and query
	 */
	static HttpRequestInfo localRequest(MicroServer server, HttpRequestInfo req) {
		try {
			URI uri = toUri(req.getRequestUri());
			if (isAbsolute(uri) && server.isRequestToMe(uri.getHost(), port(uri))) {
				RequestLine line = req.getRequestLine();
				return new HttpRequestInfo(new RequestLine(line.getMethod(), pathAndQuery(uri), line.getProtocolVersion()),
						req.getHeaders());
			}
		} catch (URISyntaxException e) {
			// served as it is
		}
		return req;
	}

	private static URI toUri(String target) throws URISyntaxException {
		try {
			return new URI(target);
		} catch (URISyntaxException e) {
			// a lax client's target: what a URI may not hold gets quoted
			int q = target.indexOf('?');
			return new URI(null, null, q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1), null);
		}
	}

	private static boolean isAbsolute(URI uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
	}

	private static int port(URI uri) {
		return uri.getPort() < 0 ? 80 : uri.getPort();
	}

	private static String pathAndQuery(URI uri) {
		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
	}

	@Override
	protected byte[] doStart() {
		if (request == null) {
			sendResponse(status);
			return null;
		}
		try {
			forward(getWholeBody());
		} catch (MaxRedirectException | IOException e) {
			MicroServer.Logger.w(TAG, "forwarding failed: " + request, e);
			if (!responding) {
				sendResponse(502);
			} else {
				closeUaConnectionNow();
			}
		} finally {
			Utils.closeQuietly(upstream);
		}
		return null;
	}

	@Override
	public void cancel() {
		super.cancel();
		Utils.closeQuietly(upstream);
	}

	private void forward(byte[] body) throws IOException, MaxRedirectException {
		String method = request.getMethod();
		URI uri = request.getURI();
		InputStream in;
		StatusLine statusLine;
		List<Header> headers = new ArrayList<Header>();
		for (int redirects = 0;; redirects++) {
			in = send(method, uri, body);
			statusLine = readStatusLine(in);
			headers.clear();
			for (String line; !(line = readLine(in)).isEmpty();) {
				HttpConnection.addHeader(headers, line);
			}
			int code = statusLine.getStatusCode();
			String location = HttpRequestInfo.getHeader(headers, "Location");
			URI next = location == null ? null : uri.resolve(location);
			if (!REDIRECTS.contains(code) || next == null || !isAbsolute(next)) {
				break;
			}
			if (redirects == MAX_REDIRECTS) {
				throw new MaxRedirectException(statusLine);
			}
			Utils.closeQuietly(upstream);
			uri = next;
			if (code == 303 || code <= 302 && "POST".equals(method)) {
				method = "GET";
				body = new byte[0];
			}
		}
		relay(method, statusLine, headers, in);
	}

	/**
	 * Sends one request upstream on a new connection.
	 * @return the stream of the answer
	 */
	private InputStream send(String method, URI uri, byte[] body) throws IOException {
		Socket socket = upstream = new Socket();
		socket.connect(new InetSocketAddress(uri.getHost(), port(uri)), CONNECT_TIMEOUT);
		socket.setSoTimeout(READ_TIMEOUT);
		StringBuilder head = new StringBuilder(method).append(' ').append(pathAndQuery(uri)).append(" HTTP/1.1\r\n");
		head.append("Host: ").append(uri.getHost()).append(uri.getPort() < 0 ? "" : ":" + uri.getPort()).append("\r\n");
		boolean framed = body.length > 0;
		for (Header h : request.getHeaders()) {
			String name = h.getName().toLowerCase(Locale.US);
			if (name.equals("content-length") || name.equals("transfer-encoding")) {
				framed = true;
			} else if (!name.equals("host") && !HOP_BY_HOP.contains(name)) {
				head.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
			}
		}
		if (framed) {
			head.append("Content-Length: ").append(body.length).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(head.toString().getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
		return new BufferedInputStream(socket.getInputStream());
	}

	/**
	 * Passes the answer to the client through the response interceptors whose start() takes it on.
	 */
	private void relay(String method, StatusLine statusLine, List<Header> upstreamHeaders, InputStream in)
			throws IOException {
		int code = statusLine.getStatusCode();
		boolean hasBody = HttpConnection.hasBody(method, code);
		String te = HttpRequestInfo.getHeader(upstreamHeaders, "Transfer-Encoding");
		boolean chunked = te != null && te.toLowerCase(Locale.US).contains("chunked");
		long length = chunked || !hasBody ? 0 : Utils.toInt(HttpRequestInfo.getHeader(upstreamHeaders, "Content-Length"), -1);

		List<Header> kept = new ArrayList<Header>();
		for (Header h : upstreamHeaders) {
			if (!HOP_BY_HOP.contains(h.getName().toLowerCase(Locale.US))) {
				kept.add(h);
			}
		}
		Header[] headers = kept.toArray(new Header[kept.size()]);
		List<MSHTTPProxyResponseInterceptor> active = new ArrayList<MSHTTPProxyResponseInterceptor>();
		for (MSHTTPProxyResponseInterceptor interceptor : interceptors) {
			if (interceptor.start(request, statusLine, headers)) {
				active.add(interceptor);
			}
		}
		for (MSHTTPProxyResponseInterceptor interceptor : active) {
			statusLine = interceptor.doIntercept(statusLine);
			headers = interceptor.doIntercept(headers);
		}
		List<Header> out = new ArrayList<Header>();
		boolean hasLength = false;
		for (Header h : headers) {
			boolean isLength = h.getName().equalsIgnoreCase("Content-Length");
			// the interceptors may change the body's length
			if (!isLength || active.isEmpty() || !hasBody) {
				hasLength |= isLength;
				out.add(h);
			}
		}
		if (!hasBody && !hasLength) {
			out.add(new BasicHeader("Content-Length", "0"));
		}
		responding = startResponse(statusLine.getStatusCode(), statusLine.getReasonPhrase(), out);
		if (!responding) {
			return;
		}
		if (hasBody) {
			relayBody(in, chunked, length, active);
		}
		BytePack end = new BytePack();
		for (MSHTTPProxyResponseInterceptor interceptor : active) {
			end = interceptor.end(end);
		}
		write(end);
		closeResponse();
	}

	/**
	 * @param length the length of a body that is not chunked; -1: up to the end of the stream
	 */
	private void relayBody(InputStream in, boolean chunked, long length, List<MSHTTPProxyResponseInterceptor> active)
			throws IOException {
		byte[] buf = new byte[8192];
		do {
			if (chunked) {
				length = HttpConnection.chunkSize(readLine(in));
				if (length == 0) {
					return;
				}
			}
			while (length != 0 && !isCanceled()) {
				int n = in.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, length));
				if (n < 0) {
					if (length > 0) {
						throw new EOFException();
					}
					return;
				}
				BytePack pack = new BytePack(buf, 0, n);
				for (MSHTTPProxyResponseInterceptor interceptor : active) {
					pack = interceptor.doIntercept(pack);
				}
				write(pack);
				if (length > 0) {
					length -= n;
				}
			}
			if (chunked) {
				readLine(in);
			}
		} while (chunked && !isCanceled());
	}

	private void write(BytePack pack) {
		if (pack != null && pack.buffer != null) {
			writeResponseData(pack.buffer, pack.offset, pack.length);
		}
	}

	private static StatusLine readStatusLine(InputStream in) throws IOException {
		String[] parts = readLine(in).split(" ", 3);
		try {
			return new StatusLine(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
		} catch (RuntimeException e) {
			throw new IOException("bad status line: " + parts[0], e);
		}
	}

	/**
	 * @return one line without its CR LF
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b < 0) {
			throw new EOFException();
		}
		return line.toString("ISO-8859-1");
	}
}
