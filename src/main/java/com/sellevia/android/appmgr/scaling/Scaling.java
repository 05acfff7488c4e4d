package com.sellevia.android.appmgr.scaling;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The head unit's screen scaling: the set size and the adjustment, kept in the preferences
 * (keys scalsetwidth, scalsetheight, scaladjustwidth, scaladjustheight).
 */
public class Scaling {

	private static final String PREFS = "scaling";
	private static Scaling instance;

	private final SharedPreferences prefs;
	private int setting_width;
	private int setting_height;
	private int adjust_width;
	private int adjust_height;

	private Scaling(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		setting_width = prefs.getInt("scalsetwidth", 0);
		setting_height = prefs.getInt("scalsetheight", 0);
		adjust_width = prefs.getInt("scaladjustwidth", 0);
		adjust_height = prefs.getInt("scaladjustheight", 0);
	}

	public static synchronized Scaling getInstance(Context context) {
		if (instance == null) {
			instance = new Scaling(context);
		}
		return instance;
	}

	public void setIntScalingPref(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public int getSetting_width() {
		return setting_width;
	}

	public void setSetting_width(int value) {
		setting_width = value;
	}

	public int getSetting_height() {
		return setting_height;
	}

	public void setSetting_height(int value) {
		setting_height = value;
	}

	public int getAdjust_width() {
		return adjust_width;
	}

	public void setAdjust_width(int value) {
		adjust_width = value;
	}

	public int getAdjust_height() {
		return adjust_height;
	}

	public void setAdjust_height(int value) {
		adjust_height = value;
	}
}
