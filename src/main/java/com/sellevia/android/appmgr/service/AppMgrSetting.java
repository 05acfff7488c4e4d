package com.sellevia.android.appmgr.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app manager's own settings.
 */
public class AppMgrSetting {

	private final SharedPreferences prefs;

	public AppMgrSetting(Context context) {
		prefs = context.getSharedPreferences("appmgr_setting", Context.MODE_PRIVATE);
	}

	/** Whether the status bar shows the app's icon while the service runs. */
	public boolean getStatusBarIconSetting() {
		return prefs.getBoolean("statusbar_icon", true);
	}

	public void setStatusBarIconSetting(boolean display) {
		prefs.edit().putBoolean("statusbar_icon", display).commit();
	}
}
