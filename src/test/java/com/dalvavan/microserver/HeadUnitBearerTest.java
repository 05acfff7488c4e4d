package com.dalvavan.microserver;

import static org.junit.Assert.assertEquals;

import com.sellevia.android.appmgr.AppLauncher;
import com.sellevia.android.appmgr.MSModuleHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HeadUnitBearerTest {

	private int bearerPort;

	@Before
	public void startApp() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			bearerPort = free.getLocalPort();
		}
		System.setProperty(MSModuleHelperManager.PORT_SETTING, "0");
		System.setProperty(MSModuleHelperManager.BEARER_PORT_SETTING, Integer.toString(bearerPort));
		AppLauncher.launch();
	}

	@After
	public void stopServer() {
		MSModuleHelperManager.getMSServiceHelper(RuntimeEnvironment.getApplication()).stop();
		System.clearProperty(MSModuleHelperManager.PORT_SETTING);
		System.clearProperty(MSModuleHelperManager.BEARER_PORT_SETTING);
	}

	@Test
	public void headUnitConnectAndDropReachTheListeners() throws Exception {
		final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		MicroServer.getInstance().registerSPPConnectionNotify(new MicroServerSPPConnectionListener() {
			@Override
			public void onConnectionEvent(int response) {
				events.add(response);
			}
		});
		Object[] seen = AppLauncher.offMain(() -> {
			new Socket("127.0.0.1", bearerPort).close();
			return new Object[] { events.poll(10, TimeUnit.SECONDS), events.poll(10, TimeUnit.SECONDS) };
		});
		assertEquals(Arrays.asList(MicroServerSPPConnectionListener.CONNECTED, MicroServerSPPConnectionListener.DISCONNECTED),
				Arrays.asList(seen));
	}
}
