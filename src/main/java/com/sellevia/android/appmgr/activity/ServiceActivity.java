package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.android.lib.mcm.util.DebugUtil;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.MicroServerSPPConnectionListener;
import com.sellevia.android.appmgr.AppListManager;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.AppMgrLog;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.model.AppInfo;
import com.sellevia.android.appmgr.model.HardwareInfo;
import com.sellevia.android.appmgr.model.PolicyInfo;
import com.sellevia.android.appmgr.service.ISelleviaCallback;
import com.sellevia.android.appmgr.service.ISelleviaService;
import com.sellevia.android.appmgr.service.SelleviaService;
import com.sellevia.android.appmgr.stub.Stub;
import com.sellevia.android.appmgr.util.Util;
import com.sellevia.android.appmgr.vespa.HttpDownloader;

import java.util.Locale;
import java.util.Map;

/**
 * The base of the app's screens: binds SelleviaService and hears its notifications and those of
 * MicroServer's head-unit link, keeps the terms and policy-time state, and hands the policy and
 * the voice app's values on.
 */
public class ServiceActivity extends Activity {

	public static final String TAG = "ServiceActivity";

	/** A downloaded policy is used this long before it is fetched again. */
	public static final long POLICY_VALID_TIME = 24 * 60 * 60 * 1000L;

	protected String invoice_app_name;
	protected String invoice_item_name;
	protected String invoice_item_id;

	/** "appchk": the terms are accepted; "appRuleVer": their version. */
	protected SharedPreferences mRuleShare;
	/** "hardwareid", "policyTime", "isNeedVoice". */
	protected SharedPreferences pref;

	private volatile ISelleviaService mService;
	private boolean mBound = false;

	private static ServiceActivity sResumed;
	private static boolean sMwsListening = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ISelleviaService.Stub.asInterface(binder);
			if (mService != null) {
				try {
					mService.registerCallback(mCallback, getPackageName());
				} catch (RemoteException e) {
					AppMgrLog.e(TAG, "registerCallback", e);
				}
			}
			onSelleviaServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private final ISelleviaCallback.Stub mCallback = new ISelleviaCallback.Stub() {
		@Override
		public void onAccessoryNotify(final int kind, final int a, final int b, final int[] params, String str) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (kind == 1) {
						onCLStateChange(a);
					} else if (kind == 2 && a == 3 && b == 2 && params != null) {
						onCarStateChange(params[0] == 0);
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRuleShare = getSharedPreferences("appRule", MODE_PRIVATE);
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		ActivityManager.getActivityManager().pushActivity(this);
		synchronized (ServiceActivity.class) {
			if (!sMwsListening) {
				sMwsListening = true;
				MicroServer.getInstance().registerSPPConnectionNotify(new MicroServerSPPConnectionListener() {
					@Override
					public void onConnectionEvent(final int response) {
						final ServiceActivity activity = sResumed;
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.onMwsBtConnected(response);
								}
							});
						}
					}
				});
			}
		}
		Intent intent = new Intent(this, SelleviaService.class);
		startService(intent);
		mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sResumed = this;
	}

	@Override
	protected void onPause() {
		if (sResumed == this) {
			sResumed = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getActivityManager().removeActivity(this);
		if (mService != null) {
			try {
				mService.unregisterCallback(mCallback, getPackageName());
			} catch (RemoteException e) {
				AppMgrLog.e(TAG, "unregisterCallback", e);
			}
		}
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		mService = null;
		super.onDestroy();
	}

	// ---- hooks of the screens

	/** SelleviaService is bound (or could not be: then its getters answer their defaults). */
	public void onSelleviaServiceConnected() {
	}

	/** The head unit's link state changed (3 = connected). */
	public void onCLStateChange(int state) {
	}

	/** The head unit reported the car running (true) or not. */
	public void onCarStateChange(boolean isCarRuning) {
	}

	/** MicroServer's link to the head unit changed (MicroServerSPPConnectionListener.CONNECTED, DISCONNECTED). */
	public void onMwsBtConnected(int state) {
	}

	/** The screen goes back to LoadingActivity; the screens start it themselves after this. */
	protected void jump_to_loading() {
		AppMgrLog.d(TAG, getClass().getSimpleName() + " back to loading");
	}

	// ---- terms and policy time

	public boolean chkRuleState() {
		return mRuleShare.getBoolean("appchk", false);
	}

	/**
	 * @return true when the policy was downloaded longer than POLICY_VALID_TIME ago
	 */
	public boolean chkPolicyTime() {
		long time = pref.getLong("policyTime", 0);
		return time != 0 && System.currentTimeMillis() - time > POLICY_VALID_TIME;
	}

	public void savePolicyTime() {
		pref.edit().putLong("policyTime", System.currentTimeMillis()).commit();
	}

	/**
	 * @return true while the voice app's item waits to be bought ("isNeedVoice" neither "NO" nor
	 *         "NEVER"); then invoice_app_name, invoice_item_name, invoice_item_id name it
	 */
	public boolean checkToAppDelay() {
		String isNeedVoice = pref.getString("isNeedVoice", "NO");
		AppListManager manager = AppMgrContext.getAppListManager();
		AppInfo voice = manager == null ? null : manager.getVoiceApp();
		if (voice == null || "NO".equals(isNeedVoice) || "NEVER".equals(isNeedVoice)) {
			return false;
		}
		invoice_app_name = getString(R.string.app_intelligentvoice_name);
		invoice_item_name = voice.getName();
		invoice_item_id = voice.get("appID");
		return true;
	}

	public boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A touch release where a touch may still be held, so none stays stuck when the screen turns.
	 */
	public void selleviaReleaseEvent(float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0);
		dispatchTouchEvent(event);
		event.recycle();
	}

	// ---- SelleviaService

	/**
	 * @return the head unit as the service knows it ("default" when none), null when the service
	 *         can't be asked
	 */
	public HardwareInfo getHardWareInfo() {
		HardwareInfo info = new HardwareInfo();
		ISelleviaService service = mService;
		if (service != null) {
			try {
				String id = service.getID();
				if (!TextUtils.isEmpty(id)) {
					info.setId(id);
				}
				info.setModel(service.getModel());
			} catch (RemoteException e) {
				return null;
			}
		}
		return info;
	}

	/**
	 * Hands the policy to SelleviaService.
	 */
	public void setPolicyInfo(PolicyInfo policy) {
		ISelleviaService s = mService;
		if (s == null || policy == null) {
			return;
		}
		try {
			s.setInitPolicyInfo();
			s.setPolicyID(policy.getPolicyID());
			s.setPolicyDate(policy.getPolicyDate());
			s.setRegionInfo(policy.getTargetInfo().getRegionInfo());
			s.setUnitType(policy.getTargetInfo().getUnitType());
			s.setProductName(policy.getTargetInfo().getProductName());
			for (Map.Entry<Integer, Integer> rule : policy.getRules().entrySet()) {
				s.setRule(rule.getKey(), rule.getValue());
			}
			s.deleteAllAppInfo();
			for (AppInfo app : policy.getAppList()) {
				int i = s.createAppInfo();
				s.setAppID(i, app.get("appID"));
				s.setAppPkgName(i, app.getFullPackageName());
				s.setAppNameJP(i, app.get("appNameJP"));
				s.setAppNameEN(i, app.get("appNameEN"));
				s.setAppNameFR(i, app.get("appNameFR"));
				s.setAppNameES(i, app.get("appNameES"));
				s.setAppDescriptionJP(i, app.get("appDescriptionJP"));
				s.setAppDescriptionEN(i, app.get("appDescriptionEN"));
				s.setAppDescriptionFR(i, app.get("appDescriptionFR"));
				s.setAppDescriptionES(i, app.get("appDescriptionES"));
				s.setAppReleaseDate(i, app.get("releaseDate"));
				s.setAppVer(i, app.get("appVer"));
				s.setAppPriceJP(i, app.get("appPriceJP"));
				s.setAppPriceEN(i, app.get("appPriceEN"));
				s.setAppPriceFR(i, app.get("appPriceFR"));
				s.setAppPriceES(i, app.get("appPriceES"));
				s.setAppDLSiteURL(i, app.get("appDLSiteURL"));
				s.setAppURLName(i, app.get("appURLName"));
				s.setAppIconDLURL(i, app.get("appIconDLURL"));
				s.setAppCategory(i, app.get("appCategory"));
				s.setAppOrderOrigin(i, app.getInt("appOrderOrigin"));
				s.setAppRestriction(i, app.getInt("appRestriction"));
				s.setAppDrivingDispCtrl(i, app.getInt("appDrivingDispCtrl"));
				s.setAppDrivingOpeCtrl(i, app.getInt("appDrivingOpeCtrl"));
				s.setAppStoppingDispCtrl(i, app.getInt("appStoppingDispCtrl"));
				s.setAppStoppingOpeCtrl(i, app.getInt("appStoppingOpeCtrl"));
				s.setAppParkingDispCtrl(i, app.getInt("appParkingDispCtrl"));
				s.setAppParkingOpeCtrl(i, app.getInt("appParkingOpeCtrl"));
				s.setAppSoundType(i, app.getInt("appSoundType"));
				s.setAppSupport(i, app.getInt("appSupport"));
				s.setAppDisplay(i, app.getInt("appDisplay"));
			}
		} catch (RemoteException e) {
			AppMgrLog.e(TAG, "setPolicyInfo", e);
		}
	}

	public void setStatePolicyInfo(int state) {
		ISelleviaService s = mService;
		if (s != null) {
			try {
				s.setStatePolicyInfo(state);
			} catch (RemoteException e) {
				AppMgrLog.e(TAG, "setStatePolicyInfo", e);
			}
		}
	}

	public int getState() {
		ISelleviaService s = mService;
		try {
			return s == null ? 0 : s.getState();
		} catch (RemoteException e) {
			return 0;
		}
	}

	public int getDrivingSts() {
		ISelleviaService s = mService;
		try {
			return s == null ? -1 : s.getDrivingSts();
		} catch (RemoteException e) {
			return -1;
		}
	}

	public boolean getIsS3rd() {
		ISelleviaService s = mService;
		try {
			return s != null && s.getNeedS3rd();
		} catch (RemoteException e) {
			return false;
		}
	}

	public String getPre3rdApp() {
		ISelleviaService s = mService;
		try {
			return s == null ? "" : s.getPre3rdApp();
		} catch (RemoteException e) {
			return "";
		}
	}

	public void launchAppInfo(String packageName, boolean isExistCtrl) {
		ISelleviaService s = mService;
		if (s != null) {
			try {
				s.setLaunchAppName(packageName, isExistCtrl);
			} catch (RemoteException e) {
				AppMgrLog.e(TAG, "setLaunchAppName", e);
			}
		}
	}

	public boolean getStatusBarIconSetting() {
		ISelleviaService s = mService;
		try {
			return s == null || s.getStatusBarIconSetting();
		} catch (RemoteException e) {
			return true;
		}
	}

	public void setStatusBarIconSetting(boolean display) {
		ISelleviaService s = mService;
		if (s != null) {
			try {
				s.setStatusBarIconSetting(display);
			} catch (RemoteException e) {
				AppMgrLog.e(TAG, "setStatusBarIconSetting", e);
			}
		}
	}

	/**
	 * Hands one calibration mark to SelleviaService: where it was shown and where it was touched
	 * (numMark 1 to 11; the last one computes the correction).
	 */
	public void setCalibTouch(float markX, float markY, float touchX, float touchY, int numMark) {
		ISelleviaService s = mService;
		if (s != null) {
			try {
				s.setSPTouchMarkPosi(markX, markY, numMark);
				s.setCalibTouch(touchX, touchY, numMark);
			} catch (RemoteException e) {
				AppMgrLog.e(TAG, "setCalibTouch", e);
			}
		}
	}

	// ---- the voice app's values in MicroServer (call off the main thread)

	/**
	 * Gives the voice app its values and the head unit's id, and notes whether its item waits to be
	 * bought: while MicroServer holds no voice data id ("vdid") it does, unless the user said never.
	 * @return the voice data id, null when there is none
	 */
	public String InitMwsThread(Context context, String pid, int port, boolean isInit) {
		saveMwsData(port, isInit);
		Util.saveLocalHtmlPID(pid);
		String vdid = new HttpDownloader().getDataFrPhone(port, "vdid");
		if (!"NEVER".equals(pref.getString("isNeedVoice", "NO"))) {
			pref.edit().putString("isNeedVoice", vdid == null ? "YES" : "NO").commit();
		}
		return vdid;
	}

	/** Tells the voice app whether the head unit shows it ("0") or not ("1"). */
	public void initNoDisplay(int port) {
		new HttpDownloader().writeDataToPhone("no_display", getState() == 3 ? "0" : "1", port);
	}

	/** Tells the voice app whether the terms are accepted. */
	public void initVoiceValue(int port) {
		new HttpDownloader().writeDataToPhone("term_aprroval_flag", chkRuleState() ? "OK" : null, port);
	}

	/**
	 * Writes the user's language and country, and the app's name, system, version and server.
	 * @param overwrite false keeps the values already there
	 */
	public void saveMwsData(int port, boolean overwrite) {
		HttpDownloader downloader = new HttpDownloader();
		String[][] values = {
				{ "language", Locale.getDefault().getLanguage() },
				{ "country", Locale.getDefault().getCountry() },
				{ "smartphone_app_name", getString(R.string.app_name) },
				{ "os_name", "Android" },
				{ "app_version", Stub.AppMgrContextStub.getAppMgrVersionInfo(this) },
				{ "server_connect", DebugUtil.checkDebug(this) ? "stg" : "prod" } };
		for (String[] value : values) {
			if (overwrite || downloader.getDataFrPhone(port, value[0]) == null) {
				downloader.writeDataToPhone(value[0], value[1], port);
			}
		}
	}

	/**
	 * Goes back to loading when MicroServer's head unit is another one than the lists were loaded
	 * for, or the policy is out of date.
	 */
	public void chkPid() {
		String pid = Util.getPID();
		if (pid == null || pid.equals("default")) {
			return;
		}
		if (!pid.equals(pref.getString("hardwareid", null)) || chkPolicyTime()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					jump_to_loading();
				}
			});
		}
	}
}
