package com.dalvavan.microserver;

import com.dalvavan.microserver.modules.MSHTTPProxyRequestInterceptor;
import com.dalvavan.microserver.modules.MSHTTPProxyResponseInterceptor;
import com.dalvavan.microserver.modules.MSHTTPSProxyRequestInterceptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a MicroServer serves: its ports, the module mounted under each first path segment and the
 * interceptors of proxied requests.
 */
public class MSConfig {

	private int httpPort = 80;
	private int wifiHttpPort = 8080;
	private int wifiHttpsPort = 8443;
	private int bearerPort = 8081;
	private final Map<String, MSModuleFactory> modules = new HashMap<String, MSModuleFactory>();
	private final Map<String, DigestAuth> digestAuths = new HashMap<String, DigestAuth>();
	private final Map<String, MSWebSocketFactory> webSockets = new HashMap<String, MSWebSocketFactory>();
	private final List<MSHTTPProxyRequestInterceptor> requestInterceptors =
			new CopyOnWriteArrayList<MSHTTPProxyRequestInterceptor>();
	private final List<MSHTTPProxyResponseInterceptor> responseInterceptors =
			new CopyOnWriteArrayList<MSHTTPProxyResponseInterceptor>();
	private final List<MSHTTPSProxyRequestInterceptor> httpsRequestInterceptors =
			new CopyOnWriteArrayList<MSHTTPSProxyRequestInterceptor>();

	/**
	 * @param path the mount, a first path segment such as "/kvs"
	 */
	public void addModule(String path, MSModuleFactory factory) {
		modules.put(path, factory);
	}

	/**
	 * Mounts a module whose requests must pass HTTP Digest authentication.
	 */
	public void addModule(String path, MSModuleFactory factory, DigestAuth digestAuth) {
		addModule(path, factory);
		digestAuths.put(path, digestAuth);
	}

	/**
	 * Mounts a WebSocket: a request to path that asks to upgrade opens a socket served by the
	 * factory's MSWebSocket.
	 */
	public void addWebSocket(String path, MSWebSocketFactory factory) {
		webSockets.put(path, factory);
	}

	MSWebSocketFactory getWebSocketFactory(String path) {
		return webSockets.get(path);
	}

	MSModuleFactory getModuleFactory(String path) {
		return modules.get(path);
	}

	DigestAuth getDigestAuth(String path) {
		return digestAuths.get(path);
	}

	/**
	 * Adds an interceptor that sees each request first, in the order added.
	 */
	public void addHTTPProxyRequestInterceptor(MSHTTPProxyRequestInterceptor interceptor) {
		requestInterceptors.add(interceptor);
	}

	/**
	 * Adds an interceptor of the responses of forwarded requests, in the order added.
	 */
	public void addHTTPProxyResponseInterceptor(MSHTTPProxyResponseInterceptor interceptor) {
		responseInterceptors.add(interceptor);
	}

	/**
	 * Adds an interceptor of CONNECT targets, in the order added.
	 */
	public void addHTTPSProxyRequestInterceptor(MSHTTPSProxyRequestInterceptor interceptor) {
		httpsRequestInterceptors.add(interceptor);
	}

	List<MSHTTPProxyRequestInterceptor> getHTTPProxyRequestInterceptors() {
		return requestInterceptors;
	}

	List<MSHTTPProxyResponseInterceptor> getHTTPProxyResponseInterceptors() {
		return responseInterceptors;
	}

	List<MSHTTPSProxyRequestInterceptor> getHTTPSProxyRequestInterceptors() {
		return httpsRequestInterceptors;
	}

	/**
	 * @return the HTTP port that the head unit reaches through the bearer
	 */
	public int getHttpPort() {
		return httpPort;
	}

	/**
	 * @return the port of the plain HTTP listener on the phone's own network (0: any free port)
	 */
	public int getWiFiHttpPort() {
		return wifiHttpPort;
	}

	public void setWiFiHttpPort(int wifiHttpPort) {
		this.wifiHttpPort = wifiHttpPort;
	}

	public int getWiFiHttpsPort() {
		return wifiHttpsPort;
	}

	/**
	 * @return the port the head unit's bearer connects to (0: any free port)
	 */
	public int getBearerPort() {
		return bearerPort;
	}

	public void setBearerPort(int bearerPort) {
		this.bearerPort = bearerPort;
	}
}
