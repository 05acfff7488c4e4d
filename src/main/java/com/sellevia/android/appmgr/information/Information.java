package com.sellevia.android.appmgr.information;

import android.content.Context;

import com.sellevia.android.appmgr.service.AppInfo;
import com.sellevia.android.appmgr.util.Util;
import com.sellevia.android.appmgr.vespa.HttpDownloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the head unit, through MicroServer's key-value store (key "current_app"), which app of
 * the policy was brought to front for it: the unit's id, the app's id and packages, and whether
 * it is the first since the link came up.
 */
public class Information {

	private boolean isInit = false;
	private String pid;
	private AppInfo appInfo;

	public Information(Context context) {
	}

	public void setIsInit(boolean isInit) {
		this.isInit = isInit;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void sendDataToCt() {
		final String data;
		try {
			data = new JSONObject().put("pid", pid).put("appID", appInfo.getAppID())
					.put("packageName", appInfo.getPackageName()).put("init", isInit).toString();
		} catch (JSONException e) {
			return;
		}
		isInit = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				new HttpDownloader().writeDataToPhone("current_app", data, Util.getMwsPort());
			}
		}, "Information").start();
	}
}
