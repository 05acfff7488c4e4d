package com.sellevia.android.appmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start command (see README): launches the app on Robolectric and serves until stopped, or for
 * -Dseconds=N seconds. -Dmws.port=N sets the server's port. -Dtry.tracks=N puts N tracks on the phone
 * (and grants the app's permissions, as its user does).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void serve() throws Exception {
		int tracks = Integer.getInteger("try.tracks", 0);
		if (tracks > 0) {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
			PhoneMusic.install(tracks);
		}
		String address = AppLauncher.launch();
		System.out.println("MicroServer listening on " + address + "/");
		long seconds = Long.getLong("seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end) {
			// the host's clock moves with the wall clock, so delayed work (a track's end) comes due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
