package com.sellevia.android.appmgr.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * The SPP link to the head unit: listens for it on an RFCOMM socket, reads what it sends and
 * writes to it. Reports to the handler SelleviaService.MESSAGE_STATE_CHANGE (arg1 the state) and
 * MESSAGE_READ (arg1 the length, obj the bytes of one whole frame).
 */
public class BluetoothService {

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final String NAME = "SelleviaSPP";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String PREFS = "bluetooth";

	private final Context mContext;
	private final Handler mHandler;
	private final ServiceLogger mLogger;
	private final BluetoothAdapter mAdapter;
	private AcceptThread mAcceptThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothService(Context context, Handler handler, ServiceLogger logger) {
		mContext = context;
		mHandler = handler;
		mLogger = logger;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = manager == null ? null : manager.getAdapter();
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(SelleviaService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Listens for the head unit (state LISTEN), dropping a link there is.
	 */
	public synchronized void start() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAdapter == null || !mAdapter.isEnabled()) {
			mLogger.write("[BT] adapter off");
			return;
		}
		if (mAcceptThread == null) {
			try {
				mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID));
			} catch (IOException | SecurityException e) {
				mLogger.write("[BT] listen failed: " + e);
				return;
			}
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	public synchronized void stop() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	private synchronized void connected(BluetoothSocket socket) {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
		}
		try {
			mConnectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			mLogger.write("[BT] link failed: " + e);
			mConnectedThread = null;
			Utils.closeQuietly(socket);
			connectionLost(null);
			return;
		}
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (thread != null && thread != mConnectedThread) {
			return;
		}
		mConnectedThread = null;
		setState(STATE_NONE);
		start();
	}

	/**
	 * Sends bytes to the head unit; nothing happens while no link is up.
	 */
	public void write(byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			thread = mConnectedThread;
		}
		if (thread != null) {
			thread.write(out);
		}
	}

	/**
	 * Takes the connected device as the head unit, so isPairedWithSelleviaDevice knows it.
	 */
	public synchronized void setSelleviaDevice() {
		if (mConnectedThread != null) {
			prefs().edit().putString("device", mConnectedThread.mDevice).commit();
		}
	}

	public boolean isPairedWithSelleviaDevice() {
		String address = prefs().getString("device", null);
		if (address == null || mAdapter == null) {
			return false;
		}
		try {
			Set<BluetoothDevice> bonded = mAdapter.getBondedDevices();
			if (bonded != null) {
				for (BluetoothDevice device : bonded) {
					if (address.equals(device.getAddress())) {
						return true;
					}
				}
			}
		} catch (SecurityException e) {
			mLogger.write("[BT] " + e);
		}
		return false;
	}

	/**
	 * Asks the user to turn Bluetooth on.
	 */
	public void openBluetooth() {
		if (mAdapter != null && !mAdapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Notes that the user was told about Bluetooth being off, so it isn't told again.
	 */
	public void setBTNoticeState() {
		prefs().edit().putBoolean("noticed", true).commit();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			super("BluetoothAccept");
			mmServerSocket = serverSocket;
		}

		@Override
		public void run() {
			try {
				BluetoothSocket socket = mmServerSocket.accept();
				connected(socket);
			} catch (IOException e) {
				mLogger.write("[BT] accept ended: " + e);
				synchronized (BluetoothService.this) {
					if (mAcceptThread == this) {
						cancel();
						mAcceptThread = null;
					}
				}
			}
		}

		void cancel() {
			Utils.closeQuietly(mmServerSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmIn;
		private final OutputStream mmOut;
		final String mDevice;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			super("BluetoothConnected");
			mmSocket = socket;
			mmIn = socket.getInputStream();
			mmOut = socket.getOutputStream();
			mDevice = socket.getRemoteDevice() == null ? null : socket.getRemoteDevice().getAddress();
		}

		@Override
		public void run() {
			// room for the longest frame the 8-byte header can announce
			byte[] buffer = new byte[0xffff + 8];
			try {
				for (int n = 0, got; (got = mmIn.read(buffer, n, buffer.length - n)) >= 0;) {
					n += got;
					// hands on each whole frame (the header's data length after it); the rest waits for the next read
					for (int frame; n >= 8 && n >= (frame = 8 + ((buffer[5] & 0xff) << 8 | (buffer[6] & 0xff))); n -= frame) {
						mHandler.obtainMessage(SelleviaService.MESSAGE_READ, frame, -1, Arrays.copyOf(buffer, frame)).sendToTarget();
						System.arraycopy(buffer, frame, buffer, 0, n - frame);
					}
				}
			} catch (IOException e) {
				mLogger.write("[BT] link lost: " + e);
			}
			connectionLost(this);
		}

		void write(byte[] out) {
			try {
				synchronized (mmOut) {
					mmOut.write(out);
					mmOut.flush();
				}
			} catch (IOException e) {
				mLogger.write("[BT] write failed: " + e);
			}
		}

		void cancel() {
			Utils.closeQuietly(mmSocket);
		}
	}
}
