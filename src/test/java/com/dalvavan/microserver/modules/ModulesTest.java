package com.dalvavan.microserver.modules;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static com.sellevia.android.appmgr.HttpClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavan.microserver.utils.Utils;
import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.ServerTest;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest extends ServerTest {

	private static String gunzip(byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Utils.copy(new GZIPInputStream(new ByteArrayInputStream(body)), out);
		return out.toString("UTF-8");
	}

	@Test
	public void localAssetServesDocrootFilesWithTheirType() throws Exception {
		HttpClient r = get(base + "/localasset/kys_clear.html");
		assertEquals(200, r.status);
		assertEquals("text/html", r.header("Content-Type"));
		assertEquals("gzip", r.header("Content-Encoding"));
		assertTrue(gunzip(r.body).contains("function deleteMWSdata(port)"));
		r = get(base + "/localasset/");
		assertEquals("text/html", r.header("Content-Type"));
		assertTrue(gunzip(r.body).contains("<html>"));
		assertEquals(404, get(base + "/localasset/nothing.html").status);
		assertEquals(405, post(base + "/localasset/index.html", "x").status);
	}

	@Test
	public void imageProxyFetchesWhitelistedUrlsAndCachesPosts() throws Exception {
		HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		upstream.createContext("/", exchange -> {
			byte[] image = ("image of " + exchange.getRequestURI().getPath()).getBytes();
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		upstream.start();
		try {
			String site = "http://127.0.0.1:" + upstream.getAddress().getPort();
			String proxy = base + "/imageproxy/proxy?url=";
			assertEquals(200, post(base + "/imageproxy/whitelist", site + "/allowed/*").status);
			HttpClient r = get(proxy + URLEncoder.encode(site + "/allowed/a.png", "UTF-8"));
			assertEquals(200, r.status);
			assertEquals("image of /allowed/a.png", r.text());
			assertEquals(403, get(proxy + URLEncoder.encode(site + "/other/b.png", "UTF-8")).status);

			String digest = post(proxy + URLEncoder.encode(site + "/allowed/c.png", "UTF-8"), "size=2").text();
			assertTrue(digest, digest.matches("[0-9a-f]{64}"));
			assertEquals("image of /allowed/c.png", get(base + "/imageproxy/proxy/" + digest).text());
			assertEquals(200, request("DELETE", base + "/imageproxy/proxy", null).status);
			assertEquals(404, get(base + "/imageproxy/proxy/" + digest).status);
			digest = post(proxy + URLEncoder.encode(site + "/allowed/c.png", "UTF-8"), "size=2").text();
			headUnitConnectsAndDrops();
			assertEquals(404, get(base + "/imageproxy/proxy/" + digest).status);
			assertEquals(405, request("PUT", proxy + "x", new byte[0]).status);
		} finally {
			upstream.stop(0);
		}
	}

	@Test
	public void imageProxyRelaysBodilessUpstreamAnswersOnAKeptConnection() throws Exception {
		HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		upstream.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			if (exchange.getRequestURI().getPath().equals("/allowed/zipped")) {
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/allowed/gone") ? 404 : 204, -1);
			exchange.close();
		});
		upstream.start();
		try {
			String site = "http://127.0.0.1:" + upstream.getAddress().getPort();
			assertEquals(200, post(base + "/imageproxy/whitelist", site + "/allowed/*").status);
			String version = "GET /version HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n";
			for (String path : new String[] { "/allowed/none", "/allowed/gone", "/allowed/zipped" }) {
				String r = HttpClient.raw("GET /imageproxy/proxy?url=" + URLEncoder.encode(site + path, "UTF-8")
						+ " HTTP/1.1\r\nHost: x\r\n\r\n" + version);
				String[] parts = r.split("\r\n\r\n", 2);
				assertTrue(r, parts[0].startsWith(!path.endsWith("gone") ? "HTTP/1.1 204" : "HTTP/1.1 404"));
				assertTrue(r, parts.length == 2 && parts[1].startsWith("HTTP/1.1 200"));
			}
		} finally {
			upstream.stop(0);
		}
	}
}
