package dalvavan.library.audio.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import dalvavan.library.audio.Streamer;
import dalvavan.library.audio.adts.AudioLogger;

/**
 * Looper that serves its stream to a media player over an HTTP server on the loopback address.
 */
public abstract class HttpServerLooper implements Looper2 {
	protected PlayerContext session;
	protected Player player;
	protected Streamer streamer;
	protected boolean canceled = false;
	protected ServerSocket serverSocket;
	protected Socket clientSocket;
	protected InputStream input;
	protected OutputStream output;

	public HttpServerLooper(PlayerContext session) {
		this.session = session;
		this.streamer = session.getStreamer();
	}

	/**
	 * Listens on a free port of 127.0.0.1; accepts time out after 180 ms.
	 */
	protected boolean initServer() {
		try {
			serverSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
			serverSocket.setSoTimeout(180);
			return true;
		} catch (IOException e) {
			AudioLogger.instance.debug("HttpServerLooper", "IOException in initServer");
			serverSocket = null;
			return false;
		}
	}

	protected boolean isConnected() {
		return clientSocket != null;
	}

	protected void closeStreams() {
		try { if (input != null) input.close(); } catch (IOException e) {}
		try { if (output != null) output.close(); } catch (IOException e) {}
		try { if (clientSocket != null) clientSocket.close(); } catch (IOException e) {}
		input = null;
		output = null;
		clientSocket = null;
	}

	protected void closeServer() {
		try { if (serverSocket != null) serverSocket.close(); } catch (IOException e) {}
	}

	/**
	 * The URL the media player opens for the stream with this handle.
	 */
	String buildUrl(int handle) {
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + handle;
	}
}
