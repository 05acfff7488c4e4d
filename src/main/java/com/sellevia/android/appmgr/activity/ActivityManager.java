package com.sellevia.android.appmgr.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, so that one can close the others.
 */
public class ActivityManager {

	private static final ActivityManager instance = new ActivityManager();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityManager getActivityManager() {
		return instance;
	}

	public synchronized void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every open screen but those of the given class (null: all).
	 */
	public synchronized void popAllActivityExceptOne(Class<?> keep) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (keep == null || !keep.equals(activity.getClass())) {
				activity.finish();
				activities.remove(activity);
			}
		}
	}
}
