package com.dalvavan.microserver.modules.location;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static org.junit.Assert.assertEquals;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.modules.location.common.LocationEngine;
import com.sellevia.android.appmgr.AppLauncher;
import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.Phone;
import com.sellevia.android.appmgr.ServerTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends ServerTest {

	/** A client frame: FIN, opcode, masked payload. */
	private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x80 | opcode);
		if (payload.length < 126) {
			frame.write(0x80 | payload.length);
		} else {
			frame.write(0x80 | 126);
			frame.write(payload.length >> 8);
			frame.write(payload.length);
		}
		byte[] mask = { 1, 2, 3, 4 };
		frame.write(mask);
		for (int i = 0; i < payload.length; i++) {
			frame.write(payload[i] ^ mask[i % 4]);
		}
		out.write(frame.toByteArray());
	}

	/** A server frame: its opcode, ':', its payload as ISO-8859-1 text. */
	private static String readFrame(DataInputStream in) throws Exception {
		int opcode = in.readUnsignedByte() & 0x0f;
		int length = in.readUnsignedByte();
		if (length == 126) {
			length = in.readUnsignedShort();
		}
		byte[] payload = new byte[length];
		in.readFully(payload);
		return opcode + ":" + new String(payload, "ISO-8859-1");
	}

	/** Each test starts the app anew, as a new process: no fix cached by an earlier one. */
	@After
	public void forgetCachedFix() throws Exception {
		Field instance = LocationEngine.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Opens /locationwebsocket; returns the server's answer head. */
	private static String handshake(OutputStream out, DataInputStream in) throws Exception {
		out.write(("GET /locationwebsocket HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			head.append((char) in.readUnsignedByte());
		}
		return head.toString();
	}

	@Test
	public void locationWebSocketAnswersCommands() throws Exception {
		Phone.grantRequestedPermissions();
		Phone.location(35.68, 139.76);
		final int port = MicroServer.getInstance().getWiFiHttpPort();
		final String longCmd = new String(new char[200]).replace('\0', 'x');
		List<String> frames = AppLauncher.offMain(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				OutputStream out = s.getOutputStream();
				DataInputStream in = new DataInputStream(s.getInputStream());
				List<String> got = new ArrayList<String>();
				got.add(handshake(out, in));
				writeFrame(out, 2, new byte[] { 1, 2, 3 });
				writeFrame(out, 1, "{\"cmd\":\"getCurrentPosition\"}".getBytes());
				got.add(readFrame(in));
				writeFrame(out, 1, ("{\"cmd\":\"" + longCmd + "\"}").getBytes());
				got.add(readFrame(in));
				writeFrame(out, 8, new byte[] { 0x03, (byte) 0xe8 });
				got.add(readFrame(in));
				return got;
			}
		});
		assertEquals("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n\r\n", frames.get(0));
		JSONObject position = new JSONObject(frames.get(1).substring(2));
		assertEquals("getCurrentPosition", position.getString("retcmd"));
		assertEquals(0, position.getInt("status"));
		assertEquals(35.68, position.getJSONObject("geolocation").getJSONObject("coords").getDouble("latitude"), 1e-9);
		JSONObject unknown = new JSONObject(frames.get(2).substring(2));
		assertEquals(longCmd, unknown.getString("retcmd"));
		assertEquals(-1, unknown.getInt("status"));
		assertEquals("8:\u0003\u00e8", frames.get(3));
	}

	@Test
	public void locationAnswersTheFixNewerThanAClearedWatch() throws Exception {
		Phone.grantRequestedPermissions();
		try (Socket s = new Socket("127.0.0.1", MicroServer.getInstance().getWiFiHttpPort())) {
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			AppLauncher.offMain(() -> handshake(out, in));
			writeFrame(out, 1, "{\"cmd\":\"watchPosition\"}".getBytes());
			AppLauncher.offMain(() -> readFrame(in));
			Phone.location(35.68, 139.76);
			AppLauncher.offMain(() -> readFrame(in));
			writeFrame(out, 1, "{\"cmd\":\"clearWatch\"}".getBytes());
			AppLauncher.offMain(() -> readFrame(in));
		}
		Phone.location(35.69, 139.77);
		JSONObject position = new JSONObject(get(base + "/location").text());
		assertEquals(35.69, position.getJSONObject("geolocation").getJSONObject("coords").getDouble("latitude"), 1e-9);
	}

	@Test
	public void locationModuleAnswersCurrentPositionOncePermitted() throws Exception {
		HttpClient r = get(base + "/location?timeout=100");
		assertEquals(503, r.status);
		assertEquals("No permission", new JSONObject(r.text()).getString("message"));
		Phone.grantRequestedPermissions();
		Phone.location(35.68, 139.76);
		r = get(base + "/location");
		assertEquals(200, r.status);
		assertEquals(139.76, new JSONObject(r.text()).getJSONObject("geolocation").getJSONObject("coords").getDouble("longitude"), 1e-9);
		assertEquals(405, post(base + "/location", "").status);
	}
}
