package com.sellevia.android.appmgr;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.FutureTask;

/**
 * HTTP requests of the tests, sent off the main thread.
 */
public final class HttpClient {

	public final int status;
	public final HttpURLConnection connection;
	public final byte[] body;

	private HttpClient(int status, HttpURLConnection connection, byte[] body) {
		this.status = status;
		this.connection = connection;
		this.body = body;
	}

	public String text() {
		return new String(body);
	}

	public String header(String name) {
		return connection.getHeaderField(name);
	}

	/**
	 * @param headers name, value, name, value, ...
	 */
	public static HttpClient request(final String method, final String url, final byte[] body, final String... headers)
			throws Exception {
		return AppLauncher.offMain(() -> {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			for (int i = 0; i + 1 < headers.length; i += 2) {
				c.setRequestProperty(headers[i], headers[i + 1]);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				Utils.copy(in, out);
				in.close();
			}
			return new HttpClient(status, c, out.toByteArray());
		});
	}

	public static HttpClient get(String url) throws Exception {
		return request("GET", url, null);
	}

	/**
	 * GETs url on a thread of its own, for answers that come only once the test has done more.
	 */
	public static FutureTask<String> getLater(final String url) {
		FutureTask<String> task = new FutureTask<String>(() -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = new URL(url).openStream()) {
				Utils.copy(in, out);
			}
			return out.toString();
		});
		new Thread(task).start();
		return task;
	}

	/**
	 * Sends raw bytes to the server on one connection.
	 * @return all it answers until it closes
	 */
	public static String raw(String requests) throws Exception {
		final int port = MicroServer.getInstance().getWiFiHttpPort();
		return AppLauncher.offMain(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.getOutputStream().write(requests.getBytes("ISO-8859-1"));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Utils.copy(s.getInputStream(), out);
				return out.toString("ISO-8859-1");
			}
		});
	}

	public static HttpClient post(String url, String body) throws Exception {
		return request("POST", url, body.getBytes());
	}
}
