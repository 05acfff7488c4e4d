package com.dalvavan.microserver.http;

import java.net.URI;
import java.util.List;

/**
 * A request that the proxy forwards: method, target URI and headers.
 */
public class HttpRequestBase {

	private final String method;
	private final URI uri;
	private final List<Header> headers;

	public HttpRequestBase(String method, URI uri, List<Header> headers) {
		this.method = method;
		this.uri = uri;
		this.headers = headers;
	}

	public String getMethod() {
		return method;
	}

	public URI getURI() {
		return uri;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	@Override
	public String toString() {
		return method + " " + uri;
	}
}
