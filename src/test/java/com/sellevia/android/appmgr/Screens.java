package com.sellevia.android.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Follows the app from screen to screen as a user sees it: waits for the next screen the app
 * starts and opens it.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * Waits (the main looper running) until the app starts a screen, which must be of class cls.
	 */
	public static Intent next(Class<? extends Activity> cls) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = AppLauncher.nextStartedActivity();
			if (intent != null) {
				assertEquals(cls.getName(), intent.getComponent().getClassName());
				return intent;
			}
			Thread.sleep(10);
		}
		fail("no screen started, expected " + cls.getSimpleName());
		return null;
	}

	/**
	 * Waits for the next screen, which must be of class cls, and opens it.
	 */
	public static <T extends Activity> T open(Class<T> cls) throws Exception {
		Intent intent = next(cls);
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
}
