package com.sellevia.android.appmgr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app on Robolectric and serves until stopped, or for
 * -Dseconds=N seconds. -Dmws.port=N sets the server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void serve() throws Exception {
		// -Dtry.headunit=ready: a head unit connects over the SPP link and sends DEVICE_READY
		HeadUnit unit = "ready".equals(System.getProperty("try.headunit")) ? HeadUnit.start() : null;
		String address = AppLauncher.launch();
		System.out.println("MicroServer listening on " + address + "/");
		if (unit != null) {
			unit.connect().send(HeadUnit.frame(4, 19, new byte[0]));
			System.out.println("head unit got " + java.util.Arrays.toString(unit.read()) + ", service state " + unit.binder.getState());
		}
		long seconds = Long.getLong("seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
