package com.sellevia.android.appmgr.service;

import android.content.Context;
import android.util.Log;

/**
 * The log of SelleviaService: the head-unit link and its frames.
 */
public class ServiceLogger {

	private static final String TAG = "SelleviaService";
	private static ServiceLogger instance;

	public static synchronized ServiceLogger getInstance(Context context) {
		if (instance == null) {
			instance = new ServiceLogger();
		}
		return instance;
	}

	public void write(String msg) {
		if (msg != null && msg.length() > 0) {
			Log.d(TAG, msg);
		}
	}
}
