package com.sellevia.android.appmgr.service;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Keeps the phone's screen from turning while the head unit is connected, through the system's
 * auto-rotate setting (needs the right to change system settings).
 */
public class RotationLockManager {

	private static final String TAG = "RotationLockManager";
	private final Context mContext;
	private int mSavedRotation = -1;

	public RotationLockManager(Context context) {
		mContext = context;
	}

	public void setRotationLock() {
		try {
			if (mSavedRotation < 0) {
				mSavedRotation = Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
			}
			Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		} catch (SecurityException e) {
			Log.w(TAG, "no right to lock the rotation", e);
		}
	}

	public void setRotationUnLock() {
		if (mSavedRotation < 0) {
			return;
		}
		try {
			Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, mSavedRotation);
			mSavedRotation = -1;
		} catch (SecurityException e) {
			Log.w(TAG, "no right to unlock the rotation", e);
		}
	}
}
