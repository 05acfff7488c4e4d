package com.dalvavan.microserver.modules;

/**
 * Sees the target of each CONNECT request before it is tunnelled, and may rewrite it.
 */
public interface MSHTTPSProxyRequestInterceptor {
	public HostPort doIntercept(HostPort hp);

	public static class HostPort {
		public String host;
		public int port;

		public HostPort(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}
}
