/*
 * Adapts a java.net Socket, and optionally the ServerSocket it came from, to ISocket. Stream
 * access goes to the socket, and close shuts both down together.
 */
package com.dalvavan.microserver.lwipdriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

class SocketWrapper implements ISocket {

    private Socket socket;
    private ServerSocket serverSocket;

    public SocketWrapper(Socket socket, ServerSocket serverSocket) {
        this.socket = socket;
        this.serverSocket = serverSocket;
    }

    @Override
    public void close() throws IOException {
        // Both closes are always tried. The first failure is kept and rethrown only after the
        // second close, so a failing socket close never leaves the server socket open.
        IOException ioException = null;

        try {
            socket.close();
        } catch (IOException e) {
            ioException = e;
        }

        // A null server socket is allowed and is skipped.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                if (ioException == null) {
                    ioException = e;
                }
            }
        }

        if (ioException != null) {
            throw ioException;
        }
    }


    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
