package com.sellevia.android.appmgr;

import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

/**
 * What the phone holds for the tests and the start command: battery state.
 */
public final class Phone {

	private Phone() {
	}

	/**
	 * Sets up what the start command's -Dtry.* properties ask for: -Dtry.battery=percent.
	 */
	public static void fromTryProperties() {
		if (System.getProperty("try.battery") != null) {
			battery(Integer.getInteger("try.battery"), BatteryManager.BATTERY_STATUS_CHARGING);
		}
	}

	/**
	 * The system's sticky battery broadcast.
	 */
	@SuppressWarnings("deprecation")
	public static void battery(int percent, int status) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}
}
