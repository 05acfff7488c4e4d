package com.sellevia.android.appmgr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.MicroServerSPPConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start command (see README): launches the app on Robolectric and serves until stopped, or for
 * -Dseconds=N seconds. -Dmws.port=N sets the server's port, -Dmws.bearer.port=N the head-unit
 * bearer's; the head unit's connects and drops are printed. -Dtry.* put data on the phone (see
 * Phone), -Dtry.tracks=N puts N tracks on it (see PhoneMusic), -Dtry.audio=N gives the audio library's
 * player an N-second track in what it opens (see HostMediaExtractor).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void serve() throws Exception {
		// -Dtry.headunit=ready: a head unit connects over the SPP link and sends DEVICE_READY
		HeadUnit unit = "ready".equals(System.getProperty("try.headunit")) ? HeadUnit.start() : null;
		String address = AppLauncher.launch();
		Phone.fromTryProperties();
		int tracks = Integer.getInteger("try.tracks", 0);
		if (tracks > 0) {
			PhoneMusic.install(tracks);
		}
		int audio = Integer.getInteger("try.audio", 0);
		if (audio > 0) {
			HostMediaExtractor.giveTrack(audio);
		}
		System.out.println("MicroServer listening on " + address + "/");
		MicroServer.getInstance().registerSPPConnectionNotify(new MicroServerSPPConnectionListener() {
			@Override
			public void onConnectionEvent(int response) {
				System.out.println("head unit " + (response == CONNECTED ? "CONNECTED" : "DISCONNECTED"));
			}
		});
		if (unit != null) {
			unit.connect().send(HeadUnit.frame(4, 19, new byte[0]));
			System.out.println("head unit got " + java.util.Arrays.toString(unit.read()) + ", service state " + unit.binder.getState());
		}
		long seconds = Long.getLong("seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end) {
			// the host's clock moves with the wall clock, so delayed work (a track's end) comes due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			AppLauncher.startActivities();
			Thread.sleep(20);
		}
	}
}
