package com.sellevia.smartaccess.inappbilling.util;

import android.util.Log;

/**
 * Log output of the billing and extension modules; debug output only while enabled.
 */
public class LogUtil {

	private static volatile boolean sEnableDebug = false;

	public static void setEnableDebug(boolean enable) {
		sEnableDebug = enable;
	}

	public static void logDebug(String tag, String msg) {
		if (sEnableDebug) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void logDebug(String tag, String msg, Throwable tr) {
		if (sEnableDebug) {
			Log.d(tag, String.valueOf(msg), tr);
		}
	}

	public static void logWarn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
