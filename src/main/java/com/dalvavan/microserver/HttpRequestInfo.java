package com.dalvavan.microserver;

import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.http.RequestLine;

import java.util.List;

/**
 * The head of one HTTP request: its request line and headers.
 */
public class HttpRequestInfo {

	private final RequestLine requestLine;
	private final List<Header> headers;

	public HttpRequestInfo(RequestLine requestLine, List<Header> headers) {
		this.requestLine = requestLine;
		this.headers = headers;
	}

	public RequestLine getRequestLine() {
		return requestLine;
	}

	public String getMethod() {
		return requestLine.getMethod();
	}

	/**
	 * @return the request target as sent, with its query
	 */
	public String getRequestUri() {
		return requestLine.getUri();
	}

	/**
	 * @return the raw query of the request target, "" when it has none
	 */
	public String getQueries() {
		String uri = getRequestUri();
		int i = uri.indexOf('?');
		return i < 0 ? "" : uri.substring(i + 1);
	}

	public List<Header> getHeaders() {
		return headers;
	}

	/**
	 * @return the value of the first header of that name (case-insensitive), or null
	 */
	public String getHeader(String name) {
		return getHeader(headers, name);
	}

	static String getHeader(List<Header> headers, String name) {
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(name)) {
				return h.getValue();
			}
		}
		return null;
	}

	/**
	 * @return the Content-Length of the request body, -1 when none is given
	 */
	public long getContentLength() {
		String value = getHeader("Content-Length");
		if (value == null) {
			return -1;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String toString() {
		return requestLine.toString();
	}
}
