package com.sellevia.android.appmgr.exception;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * The application. It tells SelleviaService (broadcast BROADCAST_SEND_ACTIVITY_INFO) whether one
 * of the app's screens is in front and when the home grid starts or comes back, and runs a task
 * given by a screen when the app comes back to the front.
 */
public class ExceptionApplication extends Application implements Application.ActivityLifecycleCallbacks {

	public static final String BROADCAST_SEND_ACTIVITY_INFO = "com.sellevia.android.appmgr.SEND_ACTIVITY_INFO";
	public static final String KEY_ACTIVITY_INFO_KBN = "KEY_ACTIVITY_INFO_KBN";
	public static final String KEY_ACTIVITY_INFO_KBN_RESUME_MAIN_ACTIVITY = "KEY_ACTIVITY_INFO_KBN_RESUME_MAIN_ACTIVITY";
	public static final String KEY_ACTIVITY_INFO_KBN_FG_ACTIVITY = "KEY_ACTIVITY_INFO_KBN_FG_ACTIVITY";
	public static final String KEY_ACTIVITY_INFO_KBN_INIT_MAIN_ACTIVITY = "KEY_ACTIVITY_INFO_KBN_INIT_MAIN_ACTIVITY";
	public static final String KEY_EXISTS_FG_ACTIVITY = "KEY_EXISTS_FG_ACTIVITY";

	private static ExceptionApplication instance;

	private int startedActivities = 0;
	private Runnable resumedApplicationRunnable;

	public static ExceptionApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(this);
	}

	/**
	 * @param runnable run once, the next time the app comes back to the front
	 */
	public void setResumedApplicationRunnable(Runnable runnable) {
		resumedApplicationRunnable = runnable;
	}

	/**
	 * The home grid came back to the front with a new intent.
	 */
	public void newIntentMainActivity() {
		sendActivityInfo(KEY_ACTIVITY_INFO_KBN_RESUME_MAIN_ACTIVITY, false);
	}

	private void sendActivityInfo(String kbn, boolean existsFgActivity) {
		Intent intent = new Intent(BROADCAST_SEND_ACTIVITY_INFO);
		intent.setPackage(getPackageName());
		intent.putExtra(KEY_ACTIVITY_INFO_KBN, kbn);
		intent.putExtra(KEY_EXISTS_FG_ACTIVITY, existsFgActivity);
		sendBroadcast(intent);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if ("com.sellevia.android.appmgr.activity.MainActivity".equals(activity.getClass().getName())) {
			sendActivityInfo(KEY_ACTIVITY_INFO_KBN_INIT_MAIN_ACTIVITY, true);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (startedActivities++ == 0) {
			sendActivityInfo(KEY_ACTIVITY_INFO_KBN_FG_ACTIVITY, true);
			Runnable runnable = resumedApplicationRunnable;
			resumedApplicationRunnable = null;
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (--startedActivities == 0) {
			sendActivityInfo(KEY_ACTIVITY_INFO_KBN_FG_ACTIVITY, false);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
