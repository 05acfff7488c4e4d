package com.sellevia.android.appmgr.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;

/**
 * Tells which of the runtime permissions that the app's manifest requests are not granted.
 */
public class PermissionManager {

	public static ArrayList<String> getDeniedPermissions(Context context) {
		ArrayList<String> denied = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null) {
				return denied;
			}
			for (String permission : info.requestedPermissions) {
				if (isRuntime(pm, permission)
						&& context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					denied.add(permission);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always found
		}
		return denied;
	}

	private static boolean isRuntime(PackageManager pm, String permission) {
		try {
			PermissionInfo info = pm.getPermissionInfo(permission, 0);
			return info.getProtection() == PermissionInfo.PROTECTION_DANGEROUS;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
