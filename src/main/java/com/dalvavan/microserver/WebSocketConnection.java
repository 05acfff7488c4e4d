package com.dalvavan.microserver;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A WebSocket (RFC 6455) on a connection whose request asked to upgrade: the handshake, then text
 * and binary messages both ways until either side closes.
 */
class WebSocketConnection implements MSWebSocket.Connection {

	private static final String TAG = "WebSocketConnection";
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final int TEXT = 1, BINARY = 2, CLOSE = 8, PING = 9, PONG = 10;

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private volatile boolean closed = false;

	WebSocketConnection(Socket socket, InputStream in, OutputStream out) {
		this.socket = socket;
		this.in = new DataInputStream(in);
		this.out = out;
	}

	/**
	 * Answers the handshake and serves ws until the socket closes.
	 */
	void serve(HttpRequestInfo req, MSWebSocket ws) throws IOException {
		String key = req.getHeader("Sec-WebSocket-Key");
		if (key == null) {
			out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
			return;
		}
		StringBuilder head = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n")
				.append("Connection: Upgrade\r\nSec-WebSocket-Accept: ").append(accept(key)).append("\r\n");
		String protocol = ws.getSubProtocol();
		if (protocol != null && !protocol.isEmpty()) {
			head.append("Sec-WebSocket-Protocol: ").append(protocol).append("\r\n");
		}
		synchronized (out) {
			out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
			out.flush();
		}
		socket.setSoTimeout(0);
		ws.onOpen(this);
		int code = 1006;
		String reason = "";
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int messageType = TEXT;
		try {
			for (int b0; (b0 = in.read()) >= 0;) {
				int b1 = in.readUnsignedByte();
				int opcode = b0 & 0x0f;
				long length = b1 & 0x7f;
				if (length == 126) {
					length = in.readUnsignedShort();
				} else if (length == 127) {
					length = in.readLong();
				}
				byte[] mask = new byte[4];
				if ((b1 & 0x80) != 0) {
					in.readFully(mask);
				}
				if (length < 0 || length > Integer.MAX_VALUE) {
					throw new IOException("frame length out of range: " + length);
				}
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				byte[] chunk = new byte[(int) Math.min(length, 8192)];
				for (long left = length; left > 0;) {
					int n = (int) Math.min(left, chunk.length);
					in.readFully(chunk, 0, n);
					frame.write(chunk, 0, n);
					left -= n;
				}
				byte[] payload = frame.toByteArray();
				for (int i = 0; i < payload.length; i++) {
					payload[i] ^= mask[i % 4];
				}
				if (opcode == CLOSE) {
					code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
					reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
					sendFrame(CLOSE, payload);
					break;
				} else if (opcode == PING) {
					sendFrame(PONG, payload);
				} else if (opcode != PONG) {
					if (opcode != 0) {
						messageType = opcode;
					}
					message.write(payload);
					if ((b0 & 0x80) != 0) {
						byte[] data = message.toByteArray();
						message.reset();
						if (messageType == TEXT) {
							ws.onMessage(new String(data, StandardCharsets.UTF_8));
						} else {
							ws.onMessage(data);
						}
					}
				}
			}
		} finally {
			closed = true;
			ws.onClose(code, reason);
		}
	}

	@Override
	public void sendMessage(String text) {
		send(TEXT, text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void sendMessage(byte[] data) {
		send(BINARY, data);
	}

	private void send(int opcode, byte[] payload) {
		if (closed) {
			MicroServer.Logger.d(TAG, "closed, message dropped");
			return;
		}
		try {
			sendFrame(opcode, payload);
		} catch (IOException e) {
			MicroServer.Logger.d(TAG, "send failed: " + e);
		}
	}

	private void sendFrame(int opcode, byte[] payload) throws IOException {
		synchronized (out) {
			out.write(0x80 | opcode);
			if (payload.length < 126) {
				out.write(payload.length);
			} else if (payload.length < 65536) {
				out.write(126);
				out.write(payload.length >> 8);
				out.write(payload.length);
			} else {
				out.write(127);
				for (int shift = 56; shift >= 0; shift -= 8) {
					out.write((int) ((long) payload.length >> shift));
				}
			}
			out.write(payload);
			out.flush();
		}
	}

	private static String accept(String key) {
		try {
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1));
			return Base64.encodeToString(sha1, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
