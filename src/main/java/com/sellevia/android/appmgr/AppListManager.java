package com.sellevia.android.appmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalvavan.microserver.utils.Utils;
import com.sellevia.android.appmgr.configfilemanager.PolicyInfoParser;
import com.sellevia.android.appmgr.exception.ExceptionApplication;
import com.sellevia.android.appmgr.model.AppInfo;
import com.sellevia.android.appmgr.model.HardwareInfo;
import com.sellevia.android.appmgr.model.PolicyInfo;
import com.sellevia.android.appmgr.model.ReturnData;
import com.sellevia.android.appmgr.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app lists of the screens, made from the policy: the home grid (landscape), the app list
 * (portrait), the installed apps and the recommended (not installed) ones.
 */
public class AppListManager {

	public static final String TAG = "AppListManager";
	public static final String VOICE_PACKAGE = "com.sellevia.intelligentvoice";

	/** Prefs of the list manager; "order" keeps the home grid's order as package names. */
	private static final String PREFS = "applist";
	private static final int TIMEOUT = 10000;

	private PolicyInfo policyInfo;
	private ReturnData returnData;
	private final List<AppInfo> landscapeAppList = new ArrayList<AppInfo>();
	private final List<AppInfo> portraitAppList = new ArrayList<AppInfo>();
	private final List<AppInfo> installedAppList = new ArrayList<AppInfo>();
	private final List<AppInfo> recommendAppList = new ArrayList<AppInfo>();

	/**
	 * Downloads the head unit's policy from the portal (Util.getPortalUrl() + unit id), saves it
	 * and makes the lists of it.
	 * @return 2 when loaded; 0 on failure, getReturnData() then tells why
	 */
	public int initAppList(HardwareInfo hardwareInfo) {
		returnData = null;
		if (!AppMgrContext.isInitThreadRun()) {
			returnData = new ReturnData(ReturnData.EXIT_THREAD);
			return 0;
		}
		byte[] data;
		PolicyInfo policy;
		try {
			data = download(Util.getPortalUrl() + hardwareInfo.getId());
			policy = new PolicyInfoParser().parsePolicyInfo(new ByteArrayInputStream(data));
		} catch (HttpStatusException e) {
			returnData = new ReturnData(String.valueOf(e.status));
			return 0;
		} catch (Exception e) {
			AppMgrLog.e(TAG, "policy download failed", e);
			returnData = new ReturnData("E001");
			return 0;
		}
		if (!AppMgrContext.isInitThreadRun()) {
			returnData = new ReturnData(ReturnData.EXIT_THREAD);
			return 0;
		}
		try {
			FileOutputStream out = context().openFileOutput(PolicyInfoParser.POLICY_FILE, Context.MODE_PRIVATE);
			out.write(data);
			out.close();
		} catch (IOException e) {
			AppMgrLog.e(TAG, "policy not saved", e);
		}
		setPolicy(policy);
		return 2;
	}

	/**
	 * Makes the lists of the saved policy, or of the default one when none was saved.
	 * @return 1
	 */
	public int initLocalAppList(HardwareInfo hardwareInfo) throws Exception {
		setPolicy(new PolicyInfoParser().parsePolicyInfo(PolicyInfoParser.LOCAL_POLICY));
		return 1;
	}

	private static class HttpStatusException extends IOException {
		final int status;

		HttpStatusException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new HttpStatusException(status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.copy(in, out);
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private void setPolicy(PolicyInfo policy) {
		policyInfo = policy;
		final List<String> order = Arrays.asList(prefs().getString("order", "").split(","));
		// saved grid order first, then the policy's own order
		Collections.sort(policy.getAppList(), new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo a, AppInfo b) {
				int ia = order.indexOf(a.getSplit0PackageName());
				int ib = order.indexOf(b.getSplit0PackageName());
				if (ia != ib) {
					return ia < 0 ? 1 : ib < 0 ? -1 : ia - ib;
				}
				return a.getInt("appOrderOrigin") - b.getInt("appOrderOrigin");
			}
		});
		String version = policy.getAppmgrVersion();
		AppMgrContext.setHasNewVersion(version.length() > 0
				&& !version.equals(com.sellevia.android.appmgr.stub.Stub.AppMgrContextStub.getAppMgrVersionInfo(context())));
		initInstalledAppList();
		initRecommendAppList();
	}

	/**
	 * Finds which apps of the policy are installed and makes the home grid, app list and
	 * installed lists again.
	 */
	public void initInstalledAppList() {
		landscapeAppList.clear();
		portraitAppList.clear();
		installedAppList.clear();
		if (policyInfo == null) {
			return;
		}
		PackageManager pm = context().getPackageManager();
		for (AppInfo app : policyInfo.getAppList()) {
			app.setInstalled(isInstalled(pm, app.getSplit0PackageName()));
			if (!app.isInstalled()) {
				continue;
			}
			installedAppList.add(app);
			if ((app.getDisplay() & 1) != 0) {
				landscapeAppList.add(app);
			}
			if ((app.getDisplay() & 2) != 0) {
				portraitAppList.add(app);
			}
		}
	}

	private static boolean isInstalled(PackageManager pm, String packageName) {
		if (VOICE_PACKAGE.equals(packageName)) {
			// a web app of the phone's MicroServer, always there
			return true;
		}
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			return info != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Makes the list of the policy's apps that are not installed.
	 */
	public void initRecommendAppList() {
		recommendAppList.clear();
		if (policyInfo == null) {
			return;
		}
		for (AppInfo app : policyInfo.getAppList()) {
			if (!app.isInstalled()) {
				recommendAppList.add(app);
			}
		}
	}

	/**
	 * Keeps the home grid's order, as the user sorted it, for the next loads.
	 */
	public void reOrderAppList() {
		StringBuilder order = new StringBuilder();
		for (AppInfo app : landscapeAppList) {
			order.append(app.getSplit0PackageName()).append(',');
		}
		prefs().edit().putString("order", order.toString()).commit();
		if (policyInfo != null) {
			setPolicy(policyInfo);
		}
	}

	public List<AppInfo> getLandscapeAppList() {
		return landscapeAppList;
	}

	public List<AppInfo> getPortraitAppList() {
		return portraitAppList;
	}

	public List<AppInfo> getInstalledAppList() {
		return installedAppList;
	}

	public List<AppInfo> getRecommendAppList() {
		return recommendAppList;
	}

	public PolicyInfo getPolicyInfo() {
		return policyInfo;
	}

	public ReturnData getReturnData() {
		return returnData;
	}

	/**
	 * @return whether the policy holds the intelligent-voice app
	 */
	public boolean isExistVoice() {
		return getVoiceApp() != null;
	}

	public AppInfo getVoiceApp() {
		if (policyInfo != null) {
			for (AppInfo app : policyInfo.getAppList()) {
				if (VOICE_PACKAGE.equals(app.getSplit0PackageName())) {
					return app;
				}
			}
		}
		return null;
	}

	/**
	 * The screens hand in the voice data id MicroServer holds (see ServiceActivity.InitMwsThread);
	 * the app list does not use it.
	 */
	public void setmMwsInfo(String mwsInfo) {
	}

	private static Context context() {
		return ExceptionApplication.getInstance();
	}

	private static SharedPreferences prefs() {
		return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
