package com.sellevia.android.appmgr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.dalvavan.microserver.MicroServer;
import com.android.lib.mcm.util.McmConst;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.vespa.HttpDownloader;

import java.util.List;

/**
 * Helpers of the screens and the service.
 */
public class Util {

	/**
	 * The setting (a system property) that gives the portal address the policies are downloaded
	 * from; a head unit's policy is at this address followed by the unit's id.
	 */
	public static final String PORTAL_SETTING = "appmgr.portal";

	private static AlertDialog interLockDialog;

	public static String getPortalUrl() {
		return System.getProperty(PORTAL_SETTING, McmConst.BASE_URL_SMT + "policy/");
	}

	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;
	}

	public static int dip2px(float dip, Context context) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float px2dip(int px, Context context) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * @return the drawable in grey, as a new bitmap
	 */
	public static Bitmap toGray(Drawable drawable) {
		int w = drawable == null ? 1 : Math.max(drawable.getIntrinsicWidth(), 1);
		int h = drawable == null ? 1 : Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (drawable != null) {
			Canvas canvas = new Canvas(bitmap);
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			drawable.setBounds(0, 0, w, h);
			drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
			drawable.draw(canvas);
			drawable.clearColorFilter();
		}
		return bitmap;
	}

	/**
	 * @return the port of the phone's MicroServer
	 */
	public static int getMwsPort() {
		return MicroServer.getInstance().getWiFiHttpPort();
	}

	/**
	 * @return the head unit's id that MicroServer holds ("pid"), null when none
	 */
	public static String getPID() {
		return new HttpDownloader().getDataFrPhone(getMwsPort(), "pid");
	}

	/**
	 * Gives the head unit's id to the web apps MicroServer serves.
	 */
	public static void saveLocalHtmlPID(String pid) {
		new HttpDownloader().writeDataToPhone("pid", pid, getMwsPort());
	}

	/**
	 * @return the package of the app last in the foreground, null when unknown
	 */
	public static String getForegroundPackage(Context context) {
		UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60 * 60 * 1000, now);
		UsageStats last = null;
		if (stats != null) {
			for (UsageStats s : stats) {
				if (last == null || s.getLastTimeUsed() > last.getLastTimeUsed()) {
					last = s;
				}
			}
		}
		return last == null ? null : last.getPackageName();
	}

	public static boolean isUsageStatsAllowed(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
				== AppOpsManager.MODE_ALLOWED;
	}

	public static boolean isSysSettingAllowed(Context context) {
		return Settings.System.canWrite(context);
	}

	/**
	 * Asks the user, on the screen in front, to allow usage access when it isn't.
	 */
	public static void viewUsageStatsDialog(final Context context) {
		if (isUsageStatsAllowed(context)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				settingsDialog(R.string.usage_stats_msg, Settings.ACTION_USAGE_ACCESS_SETTINGS);
			}
		});
	}

	/**
	 * Tells the user, on the screen in front, that the head unit link needs usage access and
	 * changing system settings.
	 */
	public static void viewInterLockDialog(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (interLockDialog == null || !interLockDialog.isShowing()) {
					interLockDialog = settingsDialog(R.string.interlock_msg, Settings.ACTION_USAGE_ACCESS_SETTINGS);
				}
			}
		});
	}

	public static void closeInterLockDialog(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (interLockDialog != null && interLockDialog.isShowing()) {
					interLockDialog.dismiss();
				}
				interLockDialog = null;
			}
		});
	}

	private static AlertDialog settingsDialog(int message, final String action) {
		final Activity activity = AppMgrContext.getCurrentActivity();
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		return new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(action));
					}
				})
				.setNegativeButton(R.string.global_btn_cancle, null).show();
	}
}
