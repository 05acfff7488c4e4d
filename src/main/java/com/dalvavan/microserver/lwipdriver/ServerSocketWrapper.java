package com.dalvavan.microserver.lwipdriver;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A TCP listener as an IServerSocket; closing an accepted socket closes the listener too.
 */
public class ServerSocketWrapper implements IServerSocket {

	private final ServerSocket serverSocket;

	public ServerSocketWrapper(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	@Override
	public ISocket accept() throws IOException {
		return new SocketWrapper(serverSocket.accept(), serverSocket);
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	@Override
	public String toString() {
		return serverSocket.toString();
	}
}
