package com.dalvavan.microserver;

import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.modules.MSHTTPSProxyRequestInterceptor;
import com.dalvavan.microserver.modules.MSHTTPSProxyRequestInterceptor.HostPort;
import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

/**
 * A CONNECT host:port request: once the registered HTTPS interceptors have seen the target, the
 * client's connection is joined to one to the target, both ways, until both have ended.
 */
final class ConnectTunnel {

	private static final String TAG = "ConnectTunnel";
	private static final int CONNECT_TIMEOUT = 10 * 1000;

	private ConnectTunnel() {
	}

	/**
	 * @param in the client's stream, past the request head
	 * @param out the client's stream for the answer to the request
	 */
	static void run(MicroServer server, HttpRequestInfo req, final Socket client, InputStream in, OutputStream out)
			throws IOException {
		String target = req.getRequestUri();
		int colon = target.lastIndexOf(':');
		HostPort hp = new HostPort(target.substring(0, Math.max(colon, 0)), Utils.toInt(target.substring(colon + 1), -1));
		if (colon <= 0 || hp.port <= 0) {
			HttpConnection.writeSimple(out, 400);
			return;
		}
		for (MSHTTPSProxyRequestInterceptor interceptor : server.getConfig().getHTTPSProxyRequestInterceptors()) {
			hp = interceptor.doIntercept(hp);
		}
		final Socket upstream = new Socket();
		try {
			upstream.connect(new InetSocketAddress(hp.host, hp.port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			MicroServer.Logger.d(TAG, "CONNECT " + hp.host + ":" + hp.port + " failed: " + e);
			Utils.closeQuietly(upstream);
			HttpConnection.writeSimple(out, 502);
			return;
		}
		try {
			final InputStream fromUpstream = upstream.getInputStream();
			HttpConnection.writeHead(out, 200, "Connection established", Collections.<Header>emptyList());
			out.flush();
			client.setSoTimeout(0);
			Thread back = new Thread("MSTunnel:" + hp.host + ":" + hp.port) {
				@Override
				public void run() {
					pump(fromUpstream, client, upstream);
				}
			};
			back.start();
			pump(in, upstream, client);
			back.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			Utils.closeQuietly(upstream);
		}
	}

	/**
	 * Copies from to the output of to until the end, then ends that output; a failure ends both
	 * connections.
	 */
	private static void pump(InputStream from, Socket to, Socket other) {
		try {
			Utils.copy(from, to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			Utils.closeQuietly(to);
			Utils.closeQuietly(other);
		}
	}
}
