package com.sellevia.android.appmgr.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.dalvavan.microserver.MSConfig;
import com.dalvavan.microserver.MSServiceHelper;
import com.sellevia.android.appmgr.AppListManager;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.AppMgrLog;
import com.sellevia.android.appmgr.MSModuleHelperManager;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.model.HardwareInfo;
import com.sellevia.android.appmgr.permission.PermissionManager;
import com.sellevia.android.appmgr.util.Util;

import java.util.ArrayList;

/**
 * The launcher: starts MicroServer and asks for the permissions not granted; until the terms are accepted it shows them; else it loads the
 * policy (from the portal, else the saved or default one) and the app lists, then goes on to the
 * home grid (landscape) or the app list (portrait).
 */
public class LoadingActivity extends ServiceActivity {

	public static final String TAG = "LoadingActivity";

	private boolean isStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context appCtx = getApplicationContext();
		MSServiceHelper helper = MSModuleHelperManager.getMSServiceHelper(appCtx);
		MSConfig config = MSModuleHelperManager.createMSConfig();
		MSModuleHelperManager.startMws(appCtx, helper, config);
		ArrayList<String> denied = PermissionManager.getDeniedPermissions(this);
		if (!denied.isEmpty()) {
			requestPermissions(denied.toArray(new String[0]), 0);
		}

		setContentView(R.layout.message_view);
		((TextView) findViewById(R.id.message_text)).setText(R.string.load_download);

		if (!chkRuleState()) {
			startActivity(new Intent(this, AppStartRuleActivity.class));
			finish();
		}
	}

	@Override
	public void onSelleviaServiceConnected() {
		super.onSelleviaServiceConnected();
		if (isStarted || isFinishing()) {
			return;
		}
		isStarted = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean loaded = load();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						goOn(loaded);
					}
				});
			}
		}, "LoadingThread").start();
	}

	private boolean load() {
		if (!AppMgrContext.initThreadSem.tryAcquire()) {
			AppMgrContext.setInitThreadRun(false);
			AppMgrContext.initThreadSem.acquireUninterruptibly();
		}
		AppMgrContext.setInitThreadRun(true);
		try {
			HardwareInfo hardwareInfo = getHardWareInfo();
			if (hardwareInfo == null) {
				hardwareInfo = new HardwareInfo();
			}
			pref.edit().putString("hardwareid", hardwareInfo.getId()).commit();
			AppMgrContext.setHardwareInfo(hardwareInfo);
			setStatePolicyInfo(0);
			AppListManager manager = new AppListManager();
			int result = manager.initAppList(hardwareInfo);
			if (result == 2 || result == 3) {
				savePolicyTime();
			} else {
				AppMgrLog.d(TAG, "policy download: " + manager.getReturnData().getReturnCode());
				try {
					result = manager.initLocalAppList(hardwareInfo);
				} catch (Exception e) {
					AppMgrLog.e(TAG, "no local policy", e);
					result = 0;
				}
			}
			if (result == 0) {
				return false;
			}
			if (manager.isExistVoice()) {
				manager.setmMwsInfo(InitMwsThread(this, hardwareInfo.getId(), Util.getMwsPort(), true));
				initNoDisplay(Util.getMwsPort());
				initVoiceValue(Util.getMwsPort());
			}
			AppMgrContext.setAppListManager(manager);
			AppMgrContext.isAppListChanged[AppMgrContext.INSTALLED_FLAG] = true;
			AppMgrContext.isAppListChanged[AppMgrContext.TOP_FLAG] = true;
			setPolicyInfo(manager.getPolicyInfo());
			setStatePolicyInfo(2);
			return true;
		} finally {
			AppMgrContext.initThreadSem.release();
		}
	}

	private void goOn(boolean loaded) {
		Intent intent;
		if (!loaded) {
			intent = new Intent(this, NetWorkErrorActivity.class);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, AppListNewActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		if ("survivalInterlock".equals(getIntent().getStringExtra("dialogKind"))) {
			Util.viewInterLockDialog(getApplicationContext());
		}
		finish();
	}
}
