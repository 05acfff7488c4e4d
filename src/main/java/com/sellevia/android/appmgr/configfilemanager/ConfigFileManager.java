package com.sellevia.android.appmgr.configfilemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sellevia.android.appmgr.AppMgrLog;
import com.sellevia.android.appmgr.exception.ExceptionApplication;
import com.sellevia.android.appmgr.model.AppInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The pictures the screens show that aren't the apps' own: the wallpaper and the icons of apps
 * that aren't installed.
 */
public class ConfigFileManager {

	private static final String TAG = "ConfigFileManager";

	/** Prefs of the wallpaper; "color" is the chosen one, 0 for none. */
	public static final String WALLPAPER_PREFS = "wallpaper";

	private static final int ICON_SIZE = 96;
	private static final int TIMEOUT = 10000;

	/**
	 * @return a new bitmap of the chosen wallpaper, null for the default background
	 */
	public static Bitmap getBackgroundImg() {
		Context context = ExceptionApplication.getInstance();
		int color = context.getSharedPreferences(WALLPAPER_PREFS, Context.MODE_PRIVATE).getInt("color", 0);
		if (color == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * @return the app's icon from its policy's icon address, or a plain one when there is none or
	 *         it can't be fetched; always a new BitmapDrawable
	 */
	public static Drawable getIcon(AppInfo appInfo) {
		Bitmap bitmap = null;
		String url = appInfo.get("appIconDLURL");
		if (url.length() > 0) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				InputStream in = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				connection.disconnect();
			} catch (Exception e) {
				AppMgrLog.e(TAG, "icon of " + appInfo.getSplit0PackageName() + " not fetched", e);
			}
		}
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.GRAY);
		}
		return new BitmapDrawable(ExceptionApplication.getInstance().getResources(), bitmap);
	}
}
