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
