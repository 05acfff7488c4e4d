package com.dalvavan.microserver;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static com.sellevia.android.appmgr.HttpClient.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellevia.android.appmgr.AppLauncher;
import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.ServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class MicroServerTest extends ServerTest {

	@Test
	public void timestampAnswersGetOnly() throws Exception {
		HttpClient r = get(base + "/timestamp");
		assertEquals(200, r.status);
		assertTrue(r.text(), r.text().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));
		assertEquals(405, post(base + "/timestamp", "x").status);
	}

	@Test
	public void keyValueStoreSavesReadsAndDeletes() throws Exception {
		assertEquals(200, post(base + "/kvs/greeting", "hello").status);
		assertEquals("hello", get(base + "/kvs/greeting").text());
		assertEquals(404, get(base + "/kvs/never-set").status);
		assertEquals(200, post(base + "/kvs/auth/token/", "t").status);
		assertEquals("t", get(base + "/kvs/auth/token/").text());
		assertEquals(404, get(base + "/kvs/auth/token").status);
		assertEquals(200, request("POST", base + "/kvs/greeting", new byte[0]).status);
		assertEquals(404, get(base + "/kvs/greeting").status);
		assertEquals(200, post(base + "/kvs/__delete_all__", "").status);
		assertEquals(404, get(base + "/kvs/auth/token/").status);
		assertEquals(400, get(base + "/kvs/").status);
		assertEquals(405, request("DELETE", base + "/kvs/greeting", null).status);
	}

	@Test
	public void versionAndUnknownPath() throws Exception {
		assertEquals(MicroServer.getInstance().getVersion(), get(base + "/version").text());
		assertEquals(404, get(base + "/no/such/module").status);
		assertEquals(404, get(base + "/").status);
	}

	@Test
	public void debugEchoesHeadersBodiesAndStreams() throws Exception {
		HttpClient r = request("GET", base + "/debug/headers", null, "X-Probe", "42");
		assertEquals("42", new JSONObject(r.text()).getJSONObject("headers").getString("X-Probe"));
		assertEquals("echo", post(base + "/debug/post", "echo").text());
		assertEquals("4", post(base + "/debug/postnoreply", "four").text());
		r = get(base + "/debug/bytes/3000");
		assertEquals("chunked", r.header("Transfer-Encoding"));
		assertArrayEquals(new byte[3000], r.body);
		assertEquals(405, get(base + "/debug/post").status);
		assertEquals(404, get(base + "/debug/nothing").status);
	}

	@Test
	public void infoAnswersSystemAndActiveClose() throws Exception {
		assertEquals("Android", get(base + "/info/system/os").text());
		assertEquals(Integer.toString(MicroServer.getInstance().getWiFiHttpPort()), get(base + "/info/wifi/port/http").text());
		assertEquals(400, post(base + "/info/http/activeclose", "2").status);
		try {
			assertEquals(200, post(base + "/info/http/activeclose", "1").status);
			HttpClient r = get(base + "/info/http/activeclose");
			assertEquals("1", r.text());
			assertEquals("close", r.header("Connection"));
		} finally {
			AbstractMSModuleImpl.setActiveClose(false);
		}
		assertEquals(404, get(base + "/info/system").status);
	}

	@Test
	public void keepAliveConnectionServesTwoRequestsAndChunkedBodies() throws Exception {
		final int port = MicroServer.getInstance().getWiFiHttpPort();
		String answers = AppLauncher.offMain(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				OutputStream out = s.getOutputStream();
				out.write(("GET /version HTTP/1.1\r\nHost: x\r\n\r\n"
						+ "POST /debug/post HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n"
						+ "3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n").getBytes());
				InputStream in = s.getInputStream();
				StringBuilder sb = new StringBuilder();
				for (int b; !sb.toString().endsWith("abcde") && (b = in.read()) >= 0;) {
					sb.append((char) b);
				}
				return sb.toString();
			}
		});
		assertEquals(2, answers.split("HTTP/1.1 200").length - 1);
		assertTrue(answers, answers.contains("abcde"));
	}
}
