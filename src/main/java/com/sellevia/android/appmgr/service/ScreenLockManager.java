package com.sellevia.android.appmgr.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the phone awake while the head unit is connected.
 */
public class ScreenLockManager {

	private final PowerManager.WakeLock mWakeLock;

	@SuppressWarnings("deprecation")
	public ScreenLockManager(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"appmgr:headunit");
	}

	/** Keeps the phone awake. */
	public synchronized void getUnlick() {
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	public synchronized void releaseWakeUp() {
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
