package com.sellevia.android.appmgr.service;

import static com.sellevia.android.appmgr.HeadUnit.frame;
import static com.sellevia.android.appmgr.HeadUnit.le;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.sellevia.android.appmgr.HeadUnit;
import com.sellevia.android.appmgr.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelleviaServiceTest extends ServerTest {

	private HeadUnit unit;
	private final List<String> notices = new ArrayList<String>();

	private final ISelleviaCallback.Stub callback = new ISelleviaCallback.Stub() {
		@Override
		public void onAccessoryNotify(int kind, int a, int b, int[] params, String str) {
			notices.add(kind + "/" + a + "/" + b + (params == null ? "" : Arrays.toString(params)));
		}
	};

	private static byte[] ack(int protocol, int command) {
		return frame(4, 17, new byte[] { (byte) protocol, (byte) command });
	}

	@Before
	public void connect() throws Exception {
		unit = HeadUnit.start();
		unit.binder.registerCallback(callback, RuntimeEnvironment.getApplication().getPackageName());
		unit.connect();
	}

	@Test
	public void deviceReadyReportsConnectedAndIsAcknowledged() throws Exception {
		unit.send(frame(4, 19, new byte[0]));
		assertArrayEquals(ack(4, 19), unit.read());
		assertEquals(3, unit.binder.getState());
		assertEquals("[1/3/0, 2/4/19[0, 0]]", notices.toString());
		Intent loading = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.sellevia.android.appmgr.activity.LoadingActivity", loading.getComponent().getClassName());
	}

	@Test
	public void aListenerEndedByAnErrorIsReplacedOnTheNextStart() throws Exception {
		unit.binder.stop();
		unit.binder.start();
		// accept() ends with an I/O error: Robolectric's server socket turns the interrupt into one
		Thread accept = (Thread) HeadUnit.field(HeadUnit.field(unit.service, "mBluetoothService"), "mAcceptThread");
		accept.interrupt();
		accept.join(5000);
		unit.binder.start();
		unit.connect();
		unit.send(frame(4, 19, new byte[0]));
		assertArrayEquals(ack(4, 19), unit.read());
	}

	@Test
	public void policyHandedOverWhileConnected() throws Exception {
		unit.send(frame(4, 19, new byte[0]));
		unit.read();
		unit.binder.setInitPolicyInfo();
		assertEquals(SelleviaService.STATUS_OK, unit.binder.setStatePolicyInfo(2));
		assertEquals(2, unit.binder.getStatePolicyInfo());
	}

	@Test
	public void theAppsOwnCallbackOutlivesThePolicyHandOver() throws Exception {
		unit.binder.setInitPolicyInfo();
		unit.binder.setStatePolicyInfo(2);
		unit.send(frame(3, 2, le(1)));
		unit.read();
		assertEquals("[2/3/2[1, 0]]", notices.toString());
	}

	@Test
	public void keepAliveBeforeAnyPolicyIsAcknowledged() throws Exception {
		unit.send(frame(4, 82, new byte[0]));
		assertArrayEquals(ack(4, 82), unit.read());
	}

	@Test
	public void carInfoReachesHardwareInfoAndIsAnsweredWithThePhonesInfo() throws Exception {
		String xml = "<hardware_info><Model>HU-7</Model><ID>P700</ID><ProtocolVer>3</ProtocolVer>"
				+ "<WidthResolution>1280</WidthResolution><WideAffineSizeX>1.5</WideAffineSizeX></hardware_info>";
		unit.send(frame(4, 83, xml.getBytes("UTF-8")));
		assertArrayEquals(ack(4, 83), unit.read());
		byte[] info = unit.read();
		assertEquals(84, info[2]);
		assertEquals(3, info[8 + 8]);
		assertEquals("HU-7", unit.binder.getModel());
		assertEquals("P700", unit.binder.getID());
		assertEquals(3, unit.binder.getProtocolVersion());
		assertEquals(1280, unit.binder.getWidthResolution());
		assertEquals(1.5f, unit.binder.getWideAffineSizeX(), 0);
		assertEquals(1, unit.binder.getStateHardwareInfo());
		assertEquals("[2/4/83[0, 0]]", notices.toString());
	}

	@Test
	public void framesOfOneReadAreEachHandled() throws Exception {
		unit.send(frame(3, 2, le(0)), frame(4, 85, new byte[0]), frame(8, 2, new byte[] { 1, 2 }), new byte[] { (byte) 0xA8, 4 });
		assertArrayEquals(ack(3, 2), unit.read());
		assertArrayEquals(ack(4, 85), unit.read());
		assertArrayEquals(ack(8, 2), unit.read());
		assertEquals(0, unit.binder.getDrivingSts());
		assertEquals("[2/3/2[0, 0], 2/4/85[0, 0]]", notices.toString());
	}

	@Test
	public void aFrameSplitOverReadsOrSharingOneIsHandledWhole() throws Exception {
		byte[] info = frame(4, 83, "<hardware_info><Model>HU-7</Model></hardware_info>".getBytes("UTF-8"));
		unit.send(Arrays.copyOf(info, 20));
		HeadUnit.idle();
		unit.send(Arrays.copyOfRange(info, 20, info.length));
		assertArrayEquals(ack(4, 83), unit.read());
		assertEquals("HU-7", unit.binder.getModel());
		unit.send(frame(4, 16, new byte[] { 1, 0 }), frame(2, 7, new byte[8]));
		HeadUnit.idle();
		assertTrue(notices.contains("2/2/7[0, 0]"));
	}

	@Test
	public void longDataIsSentInFramesOfAtMost20472Bytes() throws Exception {
		byte[] data = new byte[20472 + 10];
		data[20472] = 7;
		new Thread(() -> {
			try {
				unit.binder.command(4, 87, data);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		byte[] first = unit.read();
		byte[] second = unit.read();
		assertEquals(8 + 20472, first.length);
		assertEquals(0, first[4]);
		assertArrayEquals(new byte[] { (byte) 0xA8, 4, 87, 2, 1, 0, 10, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, second);
	}

	@Test
	public void onlyAppsOfThePolicyMayUseTheBinder() throws Exception {
		unit.binder.setInitPolicyInfo();
		unit.binder.setAppPkgName(unit.binder.createAppInfo(), "com.example.carnavi");
		unit.binder.setStatePolicyInfo(2);
		unit.send(frame(4, 19, new byte[0]));
		unit.read();
		int uid = Process.myUid() + 1;
		try {
			ShadowBinder.setCallingUid(uid);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, "com.example.other");
			assertEquals(0, unit.binder.getState());
			assertEquals("", unit.binder.getID());
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, "com.example.carnavi");
			assertEquals(3, unit.binder.getState());
		} finally {
			ShadowBinder.setCallingUid(Process.myUid());
		}
	}
}
