package com.dalvavan.microserver;

import java.util.HashMap;
import java.util.Map;

/**
 * What a MicroServer serves: its ports and the module mounted under each first path segment.
 */
public class MSConfig {

	private int httpPort = 80;
	private int wifiHttpPort = 8080;
	private int wifiHttpsPort = 8443;
	private final Map<String, MSModuleFactory> modules = new HashMap<String, MSModuleFactory>();
	private final Map<String, DigestAuth> digestAuths = new HashMap<String, DigestAuth>();
	private final Map<String, MSWebSocketFactory> webSockets = new HashMap<String, MSWebSocketFactory>();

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
}
