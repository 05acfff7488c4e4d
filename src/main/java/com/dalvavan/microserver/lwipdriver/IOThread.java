/*
 * Bridges one accepted server-socket connection to the LWIPDriver SLIP interface. The IOThread
 * waits for a connection, then feeds the bytes it reads into tcpipSlipInput, while an inner
 * WriteThread takes frames from tcpipSlipOutput and writes them to the socket. State changes and
 * errors are posted to the main looper and delivered to the bearer under this thread's name.
 * enable and disable share a paused flag: while it is set, the reader drops input and the writer
 * waits. Both close and the end of run lead to release, which does its teardown only once.
 */
package com.dalvavan.microserver.lwipdriver;

import android.os.Handler;
import android.os.Looper;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOThread extends Thread {

	/**
	 * Bound to the main looper, so bearer callbacks run on the main thread, and close is allowed
	 * only on that thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Starts true, so input is dropped and the writer waits until enable is called.
	 */
	private boolean paused = true;
	private boolean closed = false;
	private boolean released = false;

	private final IBearer bearer;
	private final String name;
	private IServerSocket serverSocket;
	private ISocket socket;

	private InputStream inputStream;
	private OutputStream outputStream;

	private WriteThread writeThread;

	public IOThread(IBearer bearer, IServerSocket server, String name) {
		super(name);
		this.bearer = bearer;
		this.serverSocket = server;
		this.name = name;
	}

	private boolean isOnIoThread() {
		return Thread.currentThread() == handler.getLooper().getThread();
	}

	public void close() {
		MicroServer.Logger.v("LWIP:IOThread", "close, name:" + name);
		if (!isOnIoThread()) {
			throw new RuntimeException("Invalid thread");
		}
		closed = true;
		// Closing the server socket makes a pending accept fail. closed is set first, so run
		// treats that IOException as a shutdown and reports no error.
		Utils.closeQuietly(serverSocket);
		serverSocket = null;
		release();
	}

	public void disable() {
		MicroServer.Logger.v("LWIP:IOThread", "disable, name:" + name);
		paused = true;
	}

	public void enable() {
		MicroServer.Logger.v("LWIP:IOThread", "enable, name:" + name);
		paused = false;
		// writeThread exists only after a connection has been accepted; wake releases it if it is
		// waiting on paused.
		if (writeThread != null) {
			writeThread.wake();
		}
	}

	@Override
	public void run() {
		MicroServer.Logger.d("LWIP:IOThread", "start IO thread, name:" + name);
		try {
			MicroServer.Logger.d("LWIP:IOThread", "HS is waiting to be connected...");
			notifyState(IBearer.State.LISTENING);

			// Blocks until a peer connects or the server socket is closed.
			socket = serverSocket.accept();

			// Discard the packets queued before the connection was made.
			drainOutput();

			MicroServer.Logger.d("LWIP:IOThread", "HS is connected by HU. " + serverSocket.toString());
			notifyState(IBearer.State.CONNECTED);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

			writeThread = new WriteThread(bearer.toString());
			writeThread.start();
			readLoop();
		} catch (IOException e) {
			if (!closed) {
				MicroServer.Logger.d("LWIP:IOThread", "IOException: " + e.getMessage());
				notifyError(0, e.getMessage());
			}
		} catch (Exception e) {
			MicroServer.Logger.w("LWIP:IOThread", e);
			notifyError(0, e.getMessage());
		} finally {
			// Stops the writer however the read side ended, then reports DISCONNECTED and tears
			// down; release returns at once if close already ran it.
			if (writeThread != null) {
				writeThread.requestStop();
			}
			notifyState(IBearer.State.DISCONNECTED);
			release();
		}
		MicroServer.Logger.d("LWIP:IOThread", "end IO thread, name:" + name);
	}

	IServerSocket getServerSocket() {
		return serverSocket;
	}

	private void notifyState(final IBearer.State state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				bearer.onUpdate(name, state);
			}
		});
	}

	/**
	 * Reads until end of stream or close. tcpipSlipInput may consume only part of a chunk, so the
	 * inner loop keeps calling it. For example, a 1000-byte read that the driver takes as 600 and
	 * then 400 bytes needs two calls. A negative return aborts with an IOException.
	 */
	private void readLoop() throws IOException {
		int size;
		final byte[] buffer = new byte[32768];
		final LWIPDriver lwip = LWIPDriver.getInstance();

		while (!closed) {
			size = inputStream.read(buffer);
			MicroServer.Logger.d("LWIP:IOThread", "Read " + size + " bytes, name:" + name);
			if (size < 0) {
				break;
			}
			// While paused, bytes are still read but discarded rather than buffered.
			if (paused) {
				continue;
			}
			int offset = 0;
			while (offset < size) {
				int ret = lwip.tcpipSlipInput(buffer, offset, size - offset);
				if (ret < 0) {
					throw new IOException("Error tcpipSlipInput, err=" + ret);
				}
				offset += ret;
			}
		}
	}

	private void notifyError(final int result, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				bearer.onError(name, result, message);
			}
		});
	}

	/**
	 * Repeats tcpipSlipOutput, with 100 as its timeout argument, until it returns zero or less,
	 * and throws away whatever was queued.
	 */
	private void drainOutput() {
		final byte[] dummyBuffer = new byte[8096];
		while (LWIPDriver.getInstance().tcpipSlipOutput(dummyBuffer, 100) > 0);
	}

	private void release() {
		// The flag is checked and set under the lock, so teardown runs once even if close and the
		// end of run race.
		synchronized (this) {
			if (released) {
				return;
			}
			released = true;
		}

		boolean ping = bearer instanceof PingBearer;

		// For a PingBearer, ping starts before this thread is interrupted and joined, and the
		// streams are closed only after ping stops. Other bearers close the streams first so that
		// a blocked read returns.
		if (ping) {
			MicroServer.Logger.d("LWIP:IOThread", "startPing");
			LWIPDriver.getInstance().startPing();
		} else {
			// On disconnecting socket, close them to make read() to return.
			Utils.closeQuietly(inputStream);
			Utils.closeQuietly(outputStream);
			Utils.closeQuietly(socket);
		}

		// From another thread, this thread is interrupted and given up to 1000 ms to finish.
		// Inside run the step is skipped, since a thread cannot join itself.
		if (Thread.currentThread() != this) {
			try {
				interrupt();
				join(1000);
			} catch (InterruptedException e) {
				// Ignore error
			}
		}

		if (ping) {
			MicroServer.Logger.d("LWIP:IOThread", "stopPing");
			LWIPDriver.getInstance().stopPing();

			Utils.closeQuietly(inputStream);
			Utils.closeQuietly(outputStream);
			Utils.closeQuietly(socket);
		}

		// The writer is stopped, interrupted and given up to 1000 ms to exit before the stream
		// fields are cleared.
		if (writeThread != null) {
			try {
				writeThread.requestStop();
				writeThread.interrupt();
				writeThread.join(1000);
			} catch (InterruptedException e) {
				// Ignore error
			}
		}

		socket = null;
		inputStream = null;
		outputStream = null;
	}

	/**
	 * Copies output frames to the socket until a stop is requested, the driver returns an error,
	 * or a write fails, then reports DISCONNECTED.
	 */
	private class WriteThread extends Thread {
		private boolean stopRequested = false;

		WriteThread(String name) {
			super("IOW:" + name);
		}

		@Override
		public void run() {
			MicroServer.Logger.d("LWIP:WriteThread", "Write thread is running..., mBearer: " + bearer);
			byte[] buffer = new byte[65536];

			try {
				while (!stopRequested) {
					int size;

					// Checked under the lock that wake() takes, so an enable() cannot slip in between
					// the check and the wait.
					synchronized (this) {
						if (paused) {
							this.wait();
						}
					}

					// A return of zero, or any negative value other than -11, ends the loop.
					size = LWIPDriver.getInstance().tcpipSlipOutput(buffer, 500);
					if (size <= 0) {
						// -11: timed out without output, try again
						if (size == -11) {
							continue;
						}
						MicroServer.Logger.d("LWIP:WriteThread", "outputBytes are less than zero, breaking! err=" + size);
						break;
					}
					MicroServer.Logger.d("LWIP:WriteThread", "Write " + size + " bytes");
					outputStream.write(buffer, 0, size);
				}
			} catch (IOException e) {
				MicroServer.Logger.w("LWIP:WriteThread", "Write thread is stopped.", e);
			} catch (InterruptedException e) {
				MicroServer.Logger.w("LWIP:WriteThread", "Write thread is stopped.", e);
			}
			notifyState(IBearer.State.DISCONNECTED);
		}

		/**
		 * Sets the flag, wakes a wait on paused and interrupts a blocked call, so the loop sees
		 * the stop promptly.
		 */
		private synchronized void requestStop() {
			stopRequested = true;
			this.notifyAll();
			this.interrupt();
		}

		private synchronized void wake() {
			this.notifyAll();
		}
	}
}
