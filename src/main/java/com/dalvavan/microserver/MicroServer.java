package com.dalvavan.microserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvavan.microserver.lwipdriver.IBearer;
import com.dalvavan.microserver.lwipdriver.IBearerListener;
import com.dalvavan.microserver.lwipdriver.WiFiBearer;
import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP server on the phone. One instance holds the application Context, the configuration, the
 * listener on the Wi-Fi HTTP port and the head unit's bearer; each connection is served by its own
 * thread and each request by a module on a worker thread.
 */
public class MicroServer {

	private static final String TAG = "MicroServer";
	private static final String VERSION = "1.0.0";

	private static MicroServer sInstance;

	private final List<MicroServerSPPConnectionListener> sppListeners =
			new CopyOnWriteArrayList<MicroServerSPPConnectionListener>();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private volatile Context context;
	private volatile MSConfig config = new MSConfig();
	private ServerSocket wifiServer;
	private ExecutorService executor;
	private IBearer bearer;

	public static synchronized MicroServer getInstance() {
		if (sInstance == null) {
			sInstance = new MicroServer();
		}
		return sInstance;
	}

	private MicroServer() {
	}

	/**
	 * @return the application Context the server was started with
	 */
	public Context getContext() {
		return context;
	}

	public String getVersion() {
		return VERSION;
	}

	public int getHttpPort() {
		return config.getHttpPort();
	}

	/**
	 * @return the port the plain HTTP listener is bound to
	 */
	public synchronized int getWiFiHttpPort() {
		return wifiServer != null ? wifiServer.getLocalPort() : config.getWiFiHttpPort();
	}

	public int getWiFiHttpsPort() {
		return config.getWiFiHttpsPort();
	}

	/**
	 * @return true when host and port name this server: a loopback or own address, and one of its ports
	 */
	public boolean isRequestToMe(String host, int port) {
		if (port != getHttpPort() && port != getWiFiHttpPort() && port != getWiFiHttpsPort()) {
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || address.isAnyLocalAddress()
					|| NetworkInterface.getByInetAddress(address) != null;
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			Logger.w(TAG, e);
			return false;
		}
	}

	/**
	 * Adds a listener of head-unit connection events.
	 */
	public void registerSPPConnectionNotify(MicroServerSPPConnectionListener listener) {
		sppListeners.add(listener);
	}

	synchronized void start(Context context, MSConfig config) throws IOException {
		if (wifiServer != null) {
			Logger.d(TAG, "already started");
			return;
		}
		this.context = context;
		this.config = config;
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(config.getWiFiHttpPort()));
		wifiServer = server;
		executor = Executors.newCachedThreadPool();
		final ExecutorService exec = executor;
		new Thread("MSAccept:" + server.getLocalPort()) {
			@Override
			public void run() {
				acceptLoop(server, exec);
			}
		}.start();
		Logger.i(TAG, "listening on port " + server.getLocalPort());
		final IBearer wifiBearer = bearer = new WiFiBearer(config.getBearerPort(), 0);
		onMainLooper(new Runnable() {
			@Override
			public void run() {
				wifiBearer.subscribe(bearerListener);
				wifiBearer.start();
			}
		});
	}

	synchronized void stop() {
		if (wifiServer == null) {
			return;
		}
		Utils.closeQuietly(wifiServer);
		wifiServer = null;
		for (Socket s : connections) {
			Utils.closeQuietly(s);
		}
		executor.shutdownNow();
		executor = null;
		final IBearer wifiBearer = bearer;
		onMainLooper(new Runnable() {
			@Override
			public void run() {
				wifiBearer.stop();
			}
		});
	}

	/**
	 * The bearer works on the main looper only.
	 */
	private static void onMainLooper(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	/**
	 * Passes the head unit's connects and drops on to the registered listeners.
	 */
	private final IBearerListener bearerListener = new IBearerListener() {
		@Override
		public void onUpdate(IBearer b, IBearer.State state) {
			Logger.d(TAG, "bearer " + state);
			int event;
			if (state == IBearer.State.CONNECTED) {
				b.enable();
				event = MicroServerSPPConnectionListener.CONNECTED;
			} else if (state == IBearer.State.DISCONNECTED) {
				event = MicroServerSPPConnectionListener.DISCONNECTED;
			} else {
				return;
			}
			for (MicroServerSPPConnectionListener l : sppListeners) {
				l.onConnectionEvent(event);
			}
		}

		@Override
		public void onError(IBearer b, int rc, String message) {
			Logger.w(TAG, "bearer error " + rc + ": " + message);
		}
	};

	private void acceptLoop(ServerSocket server, ExecutorService exec) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				connections.add(socket);
				exec.execute(new HttpConnection(this, socket, exec));
			} catch (IOException e) {
				if (!server.isClosed()) {
					Logger.w(TAG, e);
				}
			} catch (RuntimeException e) {
				// the executor was shut down by stop()
				break;
			}
		}
	}

	MSConfig getConfig() {
		return config;
	}

	void connectionClosed(Socket socket) {
		connections.remove(socket);
	}

	/**
	 * Log output of the server and its modules.
	 */
	public static class Logger {
		public static void v(String tag, String msg) {
			Log.v(tag, String.valueOf(msg));
		}

		public static void d(String tag, String msg) {
			Log.d(tag, String.valueOf(msg));
		}

		public static void i(String tag, String msg) {
			Log.i(tag, String.valueOf(msg));
		}

		public static void w(String tag, String msg) {
			Log.w(tag, String.valueOf(msg));
		}

		public static void v(String tag, String msg, Throwable tr) {
			Log.v(tag, String.valueOf(msg), tr);
		}

		public static void d(String tag, String msg, Throwable tr) {
			Log.d(tag, String.valueOf(msg), tr);
		}

		public static void i(String tag, String msg, Throwable tr) {
			Log.i(tag, String.valueOf(msg), tr);
		}

		public static void w(String tag, String msg, Throwable tr) {
			Log.w(tag, String.valueOf(msg), tr);
		}

		public static void e(String tag, String msg, Throwable tr) {
			Log.e(tag, String.valueOf(msg), tr);
		}

		public static void w(String tag, Throwable tr) {
			Log.w(tag, tr);
		}
	}
}
