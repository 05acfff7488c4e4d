package com.sellevia.android.appmgr;

import android.app.Activity;

import com.sellevia.android.appmgr.model.HardwareInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

/**
 * State the screens share: the loaded app lists and head-unit info, change flags, and the permit
 * that lets only one list loader run at a time.
 */
public class AppMgrContext {

	public static final int INSTALLED_FLAG = 0;
	public static final int TOP_FLAG = 1;

	/** Set when a list changed, per screen (INSTALLED_FLAG, TOP_FLAG); each screen clears its own. */
	public static boolean[] isAppListChanged = { false, false };

	public static final Semaphore initThreadSem = new Semaphore(1);

	private static volatile AppListManager appListManager;
	private static volatile HardwareInfo hardwareInfo;
	private static volatile boolean hasNewVersion = false;
	private static volatile boolean backgroundChanged = false;
	private static volatile boolean initThreadRun = true;
	private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

	public static AppListManager getAppListManager() {
		return appListManager;
	}

	public static void setAppListManager(AppListManager manager) {
		appListManager = manager;
	}

	public static HardwareInfo getHardwareInfo() {
		return hardwareInfo;
	}

	public static void setHardwareInfo(HardwareInfo info) {
		hardwareInfo = info;
	}

	public static boolean isHasNewVersion() {
		return hasNewVersion;
	}

	static void setHasNewVersion(boolean newVersion) {
		hasNewVersion = newVersion;
	}

	public static boolean isBackgroundChaned() {
		return backgroundChanged;
	}

	public static void setBackgroundChaned(boolean changed) {
		backgroundChanged = changed;
	}

	public static Activity getCurrentActivity() {
		return currentActivity.get();
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * false asks the running list loader to stop; AppListManager then answers "EXIT_THREAD".
	 */
	public static void setInitThreadRun(boolean run) {
		initThreadRun = run;
	}

	public static boolean isInitThreadRun() {
		return initThreadRun;
	}
}
