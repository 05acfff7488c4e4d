package com.sellevia.android.appmgr.service;

import android.content.Context;

/**
 * The car's driving state as the head unit last reported it (-1 unknown, 0 driving).
 */
public class VehicleInfo {

	private volatile int drivingSts = -1;

	public VehicleInfo(Context context) {
	}

	public int getDrivingSts() {
		return drivingSts;
	}

	public void setDrivingSts(int drivingSts) {
		this.drivingSts = drivingSts;
	}
}
