package com.sellevia.android.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

import com.sellevia.android.appmgr.configfilemanager.PolicyInfoParser;
import com.sellevia.android.appmgr.model.AppInfo;
import com.sellevia.android.appmgr.model.HardwareInfo;
import com.sellevia.android.appmgr.model.ReturnData;
import com.sellevia.android.appmgr.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListManagerTest extends ServerTest {

	static final String POLICY = "<policy policyID='P1'>"
			+ "<app packageName='com.example.a' appNameEN='A' appDisplay='1' appOrderOrigin='1'/>"
			+ "<app packageName='com.example.b' appNameEN='B' appDisplay='3' appOrderOrigin='2'/>"
			+ "<app packageName='com.example.c' appNameEN='C' appDisplay='3' appOrderOrigin='3'/>"
			+ "<app packageName='com.example.d' appNameEN='D' appDisplay='2' appOrderOrigin='4'/>"
			+ "</policy>";

	/** Installs packages, each with its icon, as the user's phone has them. */
	public static void install(String... packageNames) {
		for (String name : packageNames) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(name, new ColorDrawable());
		}
	}

	private static HardwareInfo unit(String id) {
		HardwareInfo unit = new HardwareInfo();
		unit.setId(id);
		return unit;
	}

	private static List<String> names(List<AppInfo> apps) {
		List<String> names = new ArrayList<String>();
		for (AppInfo app : apps) {
			names.add(app.getName());
		}
		return names;
	}

	@After
	public void clearPortal() {
		System.clearProperty(Util.PORTAL_SETTING);
		AppMgrContext.setInitThreadRun(true);
	}

	@Test
	public void downloadedPolicyIsSavedAndSplitIntoLists() throws Exception {
		install("com.example.a", "com.example.b", "com.example.d");
		HttpClient.post(base + "/kvs/policy/P100", POLICY);
		System.setProperty(Util.PORTAL_SETTING, base + "/kvs/policy/");
		AppListManager manager = new AppListManager();
		assertEquals(2, (int) AppLauncher.offMain(() -> manager.initAppList(unit("P100"))));
		assertNull(manager.getReturnData());
		assertEquals("[A, B]", names(manager.getLandscapeAppList()).toString());
		assertEquals("[B, D]", names(manager.getPortraitAppList()).toString());
		assertEquals("[A, B, D]", names(manager.getInstalledAppList()).toString());
		assertEquals("[C]", names(manager.getRecommendAppList()).toString());

		AppListManager local = new AppListManager();
		assertEquals(1, local.initLocalAppList(unit("P100")));
		assertEquals("P1", local.getPolicyInfo().getPolicyID());
	}

	@Test
	public void failedOrStoppedDownloadKeepsNoPolicy() throws Exception {
		System.setProperty(Util.PORTAL_SETTING, base + "/kvs/policy/");
		AppListManager manager = new AppListManager();
		assertEquals(0, (int) AppLauncher.offMain(() -> manager.initAppList(unit("P404"))));
		assertEquals("404", manager.getReturnData().getReturnCode());
		assertTrue(!new File(RuntimeEnvironment.getApplication().getFilesDir(), PolicyInfoParser.POLICY_FILE).exists());

		System.setProperty(Util.PORTAL_SETTING, "http://127.0.0.1:" + freePort() + "/");
		assertEquals(0, (int) AppLauncher.offMain(() -> manager.initAppList(unit("P1"))));
		assertEquals("E001", manager.getReturnData().getReturnCode());

		AppMgrContext.setInitThreadRun(false);
		assertEquals(0, manager.initAppList(unit("P1")));
		assertEquals(ReturnData.EXIT_THREAD, manager.getReturnData().getReturnCode());
	}

	@Test
	public void gridOrderIsKeptAcrossLoads() throws Exception {
		install("com.example.a", "com.example.b", "com.example.c");
		AppListManager manager = new AppListManager();
		HttpClient.post(base + "/kvs/policy/P2", POLICY);
		System.setProperty(Util.PORTAL_SETTING, base + "/kvs/policy/");
		AppLauncher.offMain(() -> manager.initAppList(unit("P2")));
		List<AppInfo> grid = manager.getLandscapeAppList();
		grid.add(0, grid.remove(2));
		manager.reOrderAppList();
		assertEquals("[C, A, B]", names(manager.getLandscapeAppList()).toString());

		AppListManager next = new AppListManager();
		next.initLocalAppList(unit("P2"));
		assertEquals("[C, A, B]", names(next.getLandscapeAppList()).toString());
	}
}
