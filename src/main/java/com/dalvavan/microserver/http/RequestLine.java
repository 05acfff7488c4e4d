package com.dalvavan.microserver.http;

/**
 * The first line of an HTTP request: method, request target and protocol version.
 */
public class RequestLine {

	private final String method;
	private final String uri;
	private final String protocolVersion;

	public RequestLine(String method, String uri, String protocolVersion) {
		this.method = method;
		this.uri = uri;
		this.protocolVersion = protocolVersion;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * @return the request target as sent, with its query
	 */
	public String getUri() {
		return uri;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public String toString() {
		return method + " " + uri + " " + protocolVersion;
	}
}
