package com.sellevia.android.appmgr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app on Robolectric and serves until stopped, or for
 * -Dseconds=N seconds. -Dmws.port=N sets the server's port; -Dtry.* put data on the phone (see Phone).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void serve() throws Exception {
		String address = AppLauncher.launch();
		Phone.fromTryProperties();
		System.out.println("MicroServer listening on " + address + "/");
		long seconds = Long.getLong("seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			AppLauncher.startActivities();
			Thread.sleep(20);
		}
	}
}
