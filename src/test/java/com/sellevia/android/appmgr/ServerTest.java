package com.sellevia.android.appmgr;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.MicroServerSPPConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tests that talk to the server: each starts the app through its launcher on free ports.
 */
public abstract class ServerTest {

	protected String base;
	protected int bearerPort;

	/**
	 * @return a port where nothing listens
	 */
	protected static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Before
	public void startApp() throws Exception {
		bearerPort = freePort();
		System.setProperty(MSModuleHelperManager.PORT_SETTING, "0");
		System.setProperty(MSModuleHelperManager.BEARER_PORT_SETTING, Integer.toString(bearerPort));
		base = AppLauncher.launch();
	}

	@After
	public void stopServer() {
		MSModuleHelperManager.getMSServiceHelper(RuntimeEnvironment.getApplication()).stop();
		System.clearProperty(MSModuleHelperManager.PORT_SETTING);
		System.clearProperty(MSModuleHelperManager.BEARER_PORT_SETTING);
	}

	/**
	 * A head unit connects to the bearer port and drops the link.
	 * @return the two events the registered listeners heard, once they all heard them
	 */
	protected List<Integer> headUnitConnectsAndDrops() throws Exception {
		final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		MicroServer.getInstance().registerSPPConnectionNotify(new MicroServerSPPConnectionListener() {
			@Override
			public void onConnectionEvent(int response) {
				events.add(response);
			}
		});
		return AppLauncher.offMain(() -> {
			new Socket("127.0.0.1", bearerPort).close();
			return Arrays.asList(events.poll(10, TimeUnit.SECONDS), events.poll(10, TimeUnit.SECONDS));
		});
	}
}
