package com.sellevia.android.appmgr.mws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalvavan.microserver.MicroServer;
import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.MSModuleHelperManager;
import com.sellevia.android.appmgr.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootServiceReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		MSModuleHelperManager.getMSServiceHelper(app).stop();
		System.clearProperty(MSModuleHelperManager.PORT_SETTING);
	}

	private void boot(boolean termsAccepted, boolean permissionsGranted) throws Exception {
		System.setProperty(MSModuleHelperManager.PORT_SETTING, "0");
		if (permissionsGranted) {
			Phone.grantRequestedPermissions();
		}
		app.getSharedPreferences("appRule", Context.MODE_PRIVATE).edit().putBoolean("appchk", termsAccepted).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsServerOnceTermsAreAccepted() throws Exception {
		boot(true, true);
		assertEquals("MicroServer service started.", ShadowToast.getTextOfLatestToast());
		String base = "http://127.0.0.1:" + MicroServer.getInstance().getWiFiHttpPort();
		assertEquals(200, HttpClient.get(base + "/timestamp").status);
	}

	@Test
	public void bootWithoutAcceptedTermsStartsNothing() throws Exception {
		boot(false, true);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bootWithADeniedPermissionStartsNothing() throws Exception {
		boot(true, false);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
