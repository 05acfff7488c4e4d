package com.sellevia.android.appmgr.stub;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the libraries bundled with the app ask of it.
 */
public class Stub {

	public static class AppMgrContextStub {

		/**
		 * @return the app's version name, "" when unknown
		 */
		public static String getAppMgrVersionInfo(Context context) {
			try {
				String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				return version == null ? "" : version;
			} catch (PackageManager.NameNotFoundException e) {
				return "";
			}
		}
	}
}
