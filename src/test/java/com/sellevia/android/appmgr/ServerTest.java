package com.sellevia.android.appmgr;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests that talk to the server: each starts the app through its launcher on free ports.
 */
public abstract class ServerTest {

	protected String base;

	@Before
	public void startApp() throws Exception {
		System.setProperty(MSModuleHelperManager.PORT_SETTING, "0");
		System.setProperty(MSModuleHelperManager.BEARER_PORT_SETTING, "0");
		base = AppLauncher.launch();
	}

	@After
	public void stopServer() {
		MSModuleHelperManager.getMSServiceHelper(RuntimeEnvironment.getApplication()).stop();
		System.clearProperty(MSModuleHelperManager.PORT_SETTING);
		System.clearProperty(MSModuleHelperManager.BEARER_PORT_SETTING);
	}
}
