package com.dalvavan.microserver;

/**
 * Serves one WebSocket: opened after the handshake, then handed each message the client sends,
 * and told when the socket closes.
 */
public interface MSWebSocket {

	/**
	 * The socket's side to the client; any thread may send.
	 */
	interface Connection {
		void sendMessage(String text);

		void sendMessage(byte[] data);
	}

	/**
	 * @return the sub-protocol to answer the handshake with, "" for none
	 */
	String getSubProtocol();

	void onOpen(Connection connection);

	void onMessage(String text);

	void onMessage(byte[] data);

	void onClose(int code, String reason);
}
