package com.sellevia.android.appmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalvavan.microserver.MicroServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Starts the app as a user does, through its launcher entry, and runs work off the main thread
 * while the main looper keeps running.
 */
public final class AppLauncher {

	/** The activities created here that have not finished. */
	private static final List<ActivityController<? extends Activity>> created = new ArrayList<ActivityController<? extends Activity>>();

	private AppLauncher() {
	}

	/**
	 * Launches the launcher activity of the manifest.
	 * @return the address the server listens on
	 */
	@SuppressWarnings("unchecked")
	public static String launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		created.clear();
		created.add(Robolectric.buildActivity(cls, intent).setup());
		return "http://127.0.0.1:" + MicroServer.getInstance().getWiFiHttpPort();
	}

	/**
	 * Creates and resumes each activity the app has asked to start since the last call, and
	 * destroys each that has finished, as the system does.
	 */
	@SuppressWarnings("unchecked")
	public static void startActivities() throws Exception {
		Intent intent;
		while ((intent = nextStartedActivity()) != null) {
			created.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
		}
		for (Iterator<ActivityController<? extends Activity>> it = created.iterator(); it.hasNext();) {
			ActivityController<? extends Activity> controller = it.next();
			if (controller.get().isFinishing()) {
				controller.pause().stop().destroy();
				it.remove();
			}
		}
	}

	/**
	 * The next activity the app has asked to start; a permission request on the way is answered as
	 * its user does, by granting all it asks for.
	 */
	public static Intent nextStartedActivity() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null
				&& "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
			shadowOf(app).grantPermissions(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
		}
		return intent;
	}

	/**
	 * Runs work on another thread and keeps the main looper running until it is done.
	 */
	public static <T> T offMain(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<T>(work);
		new Thread(task).start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task.get();
	}
}
