package com.sellevia.android.appmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.sellevia.android.appmgr.service.ISelleviaService;
import com.sellevia.android.appmgr.service.SelleviaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * The head unit at the other end of the SPP link, through Robolectric's Bluetooth shadows. start()
 * also runs SelleviaService as the phone does, so that the app's screens bind it.
 */
public final class HeadUnit {

	public final SelleviaService service;
	public final ISelleviaService binder;
	private BluetoothSocket socket;

	private HeadUnit(SelleviaService service, IBinder binder) {
		this.service = service;
		this.binder = ISelleviaService.Stub.asInterface(binder);
	}

	/**
	 * Turns Bluetooth on and starts SelleviaService, which listens for the head unit.
	 */
	public static HeadUnit start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setNameForUid(Process.myUid(), app.getPackageName());
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		SelleviaService service = Robolectric.buildService(SelleviaService.class).create().startCommand(0, 1).get();
		IBinder binder = service.onBind(new Intent(app, SelleviaService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SelleviaService.class), binder);
		return new HeadUnit(service, binder);
	}

	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Connects to the phone's listening SPP socket.
	 */
	public HeadUnit connect() throws Exception {
		Object bluetooth = field(service, "mBluetoothService");
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(bluetooth, "mAcceptThread"), "mmServerSocket");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		idle();
		return this;
	}

	public static byte[] frame(int protocol, int command, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xA8);
		out.write(protocol);
		out.write(command);
		out.write(2);
		out.write(0);
		out.write(data.length >> 8);
		out.write(data.length & 0xff);
		out.write(0);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/** A little-endian int, as frames carry them. */
	public static byte[] le(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public void send(byte[]... frames) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] frame : frames) {
			out.write(frame);
		}
		shadowOf(socket).getInputStreamFeeder().write(out.toByteArray());
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/**
	 * @return the next frame the phone sent (within 5 s, the main looper running)
	 */
	public byte[] read() throws Exception {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		byte[] head = readFully(in, 8);
		byte[] data = readFully(in, ((head[5] & 0xff) << 8) | (head[6] & 0xff));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head);
		out.write(data);
		return out.toByteArray();
	}

	private static byte[] readFully(InputStream in, int n) throws Exception {
		byte[] buf = new byte[n];
		long end = System.currentTimeMillis() + 5000;
		for (int got = 0; got < n;) {
			if (in.available() > 0) {
				got += in.read(buf, got, Math.min(n - got, in.available()));
			} else if (System.currentTimeMillis() > end) {
				throw new IOException("head unit got " + got + " of " + n + " bytes");
			} else {
				// wakes a phone thread waiting for room in the pipe
				synchronized (in) {
					in.notifyAll();
				}
				idle();
			}
		}
		return buf;
	}

	/** Lets the phone's main looper and link threads run a while. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
