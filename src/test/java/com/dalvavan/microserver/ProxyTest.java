package com.dalvavan.microserver;

import static com.sellevia.android.appmgr.HttpClient.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavan.microserver.interceptor.httpsrequest.TestHttpsInterceptor;
import com.dalvavan.microserver.interceptor.request.TimestampInterceptor;
import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.ServerTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * The server as a proxy, to a server on this machine that the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest extends ServerTest {

	private HttpServer upstream;
	private String up;

	@Before
	public void startUpstream() throws Exception {
		upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		upstream.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = ("upstream " + ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
			int status = 200;
			if (path.equals("/loop") || path.equals("/once")) {
				ex.getResponseHeaders().add("Location", path.equals("/loop") ? "/loop" : "/hello");
				status = 302;
			} else if (path.equals("/cors")) {
				ex.getResponseHeaders().add("Access-Control-Max-Age", "5");
				if (ex.getRequestURI().getQuery() != null) {
					ex.getResponseHeaders().add("Access-Control-Allow-Headers", "X-Custom");
				}
			}
			ex.getResponseHeaders().add("X-Upstream", "yes");
			ex.sendResponseHeaders(status, 0);
			ex.getResponseBody().write(body);
			ex.close();
		});
		upstream.start();
		up = "http://127.0.0.1:" + upstream.getAddress().getPort();
	}

	@After
	public void stopUpstream() {
		upstream.stop(0);
	}

	/** @return all the server answers to request until it closes, in lower case */
	private static String send(String request) throws Exception {
		return HttpClient.raw(request).toLowerCase(Locale.US);
	}

	private static String proxied(String method, String url) throws Exception {
		return send(method + " " + url + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
	}

	@Test
	public void proxyForwardsToAnotherHostAndServesItsOwnAddressHere() throws Exception {
		String r = send("POST " + up + "/hello HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\nConnection: close\r\n\r\nabc");
		assertTrue(r, r.startsWith("http/1.1 200 ok\r\n"));
		assertTrue(r, r.contains("\r\nx-upstream: yes\r\n"));
		assertTrue(r, r.contains("\r\nupstream post abc\r\n"));
		String version = MicroServer.getInstance().getVersion();
		r = proxied("GET", "http://127.0.0.1:" + MicroServer.getInstance().getWiFiHttpPort() + "/version");
		assertTrue(r, r.endsWith("\r\n\r\n" + version));
		assertFalse(r, r.contains("x-upstream"));
	}

	@Test
	public void proxiedPreflightGetsCorsHeadersAndKeepsUpstreamAllowHeaders() throws Exception {
		String r = proxied("OPTIONS", up + "/cors?allow");
		assertTrue(r, r.contains("\r\naccess-control-max-age: 86400\r\n"));
		assertTrue(r, r.contains("\r\naccess-control-allow-credentials: true\r\n"));
		assertTrue(r, r.contains("\r\naccess-control-allow-headers: x-custom\r\n"));
		assertFalse(r, r.contains("max-age: 5") || r.contains("authorization"));
		assertTrue(r, r.contains("\r\nupstream options \r\n"));
		r = proxied("OPTIONS", up + "/cors");
		assertTrue(r, r.contains("\r\naccess-control-allow-headers: authorization\r\n"));
		r = proxied("GET", up + "/cors");
		assertTrue(r, r.contains("\r\naccess-control-max-age: 5\r\n"));
		assertFalse(r, r.contains("credentials"));
	}

	@Test
	public void proxyFollowsRedirectsUpToALimit() throws Exception {
		String r = proxied("GET", up + "/once");
		assertTrue(r, r.startsWith("http/1.1 200 ok\r\n") && r.contains("\r\nupstream get \r\n"));
		r = proxied("GET", up + "/loop");
		assertTrue(r, r.startsWith("http/1.1 502 bad gateway\r\n"));
	}

	@Test
	public void timestampInterceptorFailsInvalidTokens() throws Exception {
		MicroServer.getInstance().getConfig().addHTTPProxyRequestInterceptor(new TimestampInterceptor());
		assertEquals(500, get(base + "/timestamp?token=invalid_token").status);
		assertEquals(500, get(base + "/timestamp?token=invalid_token&lax=|").status);
		assertEquals(200, get(base + "/timestamp?token=valid").status);
	}

	@Test
	public void connectToOwnHttpPortIsTunnelledToThePlainPort() throws Exception {
		MicroServer.getInstance().getConfig().addHTTPSProxyRequestInterceptor(new TestHttpsInterceptor());
		String target = "127.0.0.1:" + MicroServer.getInstance().getHttpPort();
		String r = send("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n"
				+ "GET /version HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
		assertTrue(r, r.startsWith("http/1.1 200 connection established\r\n\r\nhttp/1.1 200 ok\r\n"));
		assertTrue(r, r.endsWith("\r\n\r\n" + MicroServer.getInstance().getVersion()));
	}
}
