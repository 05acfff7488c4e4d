package com.sellevia.android.appmgr.vespa;

import com.dalvavan.microserver.utils.Utils;
import com.sellevia.android.appmgr.AppMgrLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads and writes values of MicroServer's key-value store (/kvs) on this phone.
 */
public class HttpDownloader {

	private static final String TAG = "HttpDownloader";
	private static final int TIMEOUT = 5000;

	/**
	 * @return the value stored under key, or null when there is none or the server can't be reached
	 */
	public String getDataFrPhone(int port, String key) {
		HttpURLConnection connection = null;
		try {
			connection = open(port, key);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.copy(in, out);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			AppMgrLog.e(TAG, "read " + key + " failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Stores value under key; a null value deletes the key.
	 * @return whether the server took it
	 */
	public boolean writeDataToPhone(String key, String value, int port) {
		HttpURLConnection connection = null;
		try {
			connection = open(port, key);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			if (value != null) {
				out.write(value.getBytes("UTF-8"));
			}
			out.close();
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			AppMgrLog.e(TAG, "write " + key + " failed", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static HttpURLConnection open(int port, String key) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/kvs/" + key).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}
}
