package com.sellevia.android.appmgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;

import com.sellevia.android.appmgr.AppListManagerTest;
import com.sellevia.android.appmgr.AppMgrContext;
import com.sellevia.android.appmgr.HeadUnit;
import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.Screens;
import com.sellevia.android.appmgr.ServerTest;
import com.sellevia.android.appmgr.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ServerTest {

	@After
	public void clearPortal() {
		System.clearProperty(Util.PORTAL_SETTING);
	}

	private void acceptTerms() throws Exception {
		System.setProperty(Util.PORTAL_SETTING, base + "/kvs/policy/");
		AppStartRuleActivity terms = Screens.open(AppStartRuleActivity.class);
		assertEquals(terms.getString(R.string.rule_text), ((TextView) terms.findViewById(R.id.message_text)).getText().toString());
		((Button) terms.findViewById(R.id.message_yes)).performClick();
		Screens.open(LoadingActivity.class);
	}

	@Test
	public void acceptedTermsLeadToTheAppListWithTwoTabs() throws Exception {
		AppListManagerTest.install("com.example.carnavi", "com.example.weather");
		acceptTerms();
		AppListNewActivity list = Screens.open(AppListNewActivity.class);
		ActionBar bar = list.getActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals(list.getString(R.string.app_btn_recommend), bar.getTabAt(0).getText());
		bar.selectTab(bar.getTabAt(1));
		list.getFragmentManager().executePendingTransactions();
		ListView installed = (ListView) list.findViewById(2);
		assertEquals(2, installed.getAdapter().getCount());
	}

	@Test
	public void theAppListWithoutItsManagerGoesToLoadingAndLetsGoOfItsReceiver() throws Exception {
		AppMgrContext.setAppListManager(null);
		ActivityController<AppListNewActivity> list = Robolectric.buildActivity(AppListNewActivity.class).create();
		Screens.next(LoadingActivity.class);
		list.destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(w.getBroadcastReceiver() instanceof AppListNewActivity.AppStateReceiver);
		}
	}

	@Test
	public void keysOtherThanBackAreLeftToTheSystem() throws Exception {
		acceptTerms();
		AppListNewActivity list = Screens.open(AppListNewActivity.class);
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(list.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		list.findViewById(R.id.setting_icon).performClick();
		assertFalse(Screens.open(SettingNewActivity.class).onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
	}

	@Test
	public void settingsListRowsAndOpenHelpAndTerms() throws Exception {
		acceptTerms();
		AppListNewActivity list = Screens.open(AppListNewActivity.class);
		list.findViewById(R.id.setting_icon).performClick();
		SettingNewActivity settings = Screens.open(SettingNewActivity.class);
		ListView rows = (ListView) settings.findViewById(R.id.settingListView);
		// wallpaper, app icon, help, terms, tutorial (en_US), version
		assertEquals(6, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(2);
		Screens.next(HelpActivity.class);
		settings = Robolectric.buildActivity(SettingNewActivity.class).setup().get();
		shadowOf((ListView) settings.findViewById(R.id.settingListView)).performItemClick(3);
		Screens.next(TermsActivity.class);
	}

	@Test
	@Config(qualifiers = "land")
	public void drivingStateGreysAppsNotAllowedWhileDriving() throws Exception {
		AppListManagerTest.install("com.example.carnavi", "com.example.weather");
		HeadUnit unit = HeadUnit.start().connect();
		acceptTerms();
		MainActivity main = Screens.open(MainActivity.class);
		RelativeLayout navi = (RelativeLayout) main.findViewById(R.id.iconRL0);
		RelativeLayout weather = (RelativeLayout) main.findViewById(R.id.iconRL1);
		TextView weatherName = (TextView) weather.getChildAt(1);
		assertEquals(255, Color.alpha(weatherName.getCurrentTextColor()));

		unit.send(HeadUnit.frame(3, 2, HeadUnit.le(0)));
		unit.read();
		HeadUnit.idle();
		assertEquals(255 * 2 / 5, Color.alpha(weatherName.getCurrentTextColor()));
		assertEquals(255, Color.alpha(((TextView) navi.getChildAt(1)).getCurrentTextColor()));
	}

	@Test
	@Config(qualifiers = "land")
	public void aSwipeStopsAtPageThreeWhileConnected() throws Exception {
		String[] apps = new String[25];
		StringBuilder policy = new StringBuilder("<policy policyID='P25'>");
		for (int i = 0; i < apps.length; i++) {
			apps[i] = "com.example.app" + i;
			policy.append("<app packageName='" + apps[i] + "' appNameEN='App' appDisplay='3' appOrderOrigin='" + i + "'/>");
		}
		HttpClient.post(base + "/kvs/policy/default", policy + "</policy>");
		AppListManagerTest.install(apps);
		HeadUnit unit = HeadUnit.start().connect();
		acceptTerms();
		unit.send(HeadUnit.frame(4, 19, new byte[0]));
		unit.read();
		MainActivity main = Screens.open(MainActivity.class);
		// connected, the grid loads the policy anew: it is shown once the page indicators are
		ViewGroup pages = (ViewGroup) main.findViewById(R.id.page_show);
		for (int i = 0; i < 100 && pages.getChildCount() == 0; i++) {
			HeadUnit.idle();
		}
		View grid = main.findViewById(R.id.desktop_flipper);
		swipe(grid, grid.getWidth(), 100);
		assertEquals(3, main.currentPage);
		// on page 3 at rest, the next swipe neither moves the page nor turns it on ACTION_UP
		swipe(grid, 400, 15);
		assertEquals(3, main.currentPage);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.next).getVisibility());
	}

	/** Swipes to the left in 20 px MOVEs, lifts the finger and lets the turn run. */
	private static void swipe(View grid, int x, int moves) {
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
		for (int t = 1; t <= moves; t++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(0, t * 10, MotionEvent.ACTION_MOVE, x -= 20, 100, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(0, moves * 10 + 10, MotionEvent.ACTION_UP, x, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Test
	@Config(qualifiers = "land")
	public void anAppInstalledWhileTheGridLoadsDoesNotCrash() throws Exception {
		AppListManagerTest.install("com.example.carnavi", "com.example.weather");
		HeadUnit unit = HeadUnit.start().connect();
		acceptTerms();
		Intent home = Screens.next(MainActivity.class);
		try (ServerSocket slowPortal = new ServerSocket(0)) {
			// the portal takes its time to answer, so the connected grid is still loading
			System.setProperty(Util.PORTAL_SETTING, "http://127.0.0.1:" + slowPortal.getLocalPort() + "/");
			unit.send(HeadUnit.frame(4, 19, new byte[0]));
			unit.read();
			MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
			HeadUnit.idle();
			main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.carmusic")));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void acceptedTermsLeadToTheHomeGrid() throws Exception {
		AppListManagerTest.install("com.example.carnavi", "com.example.carmusic", "com.example.weather");
		acceptTerms();
		MainActivity main = Screens.open(MainActivity.class);
		RelativeLayout first = (RelativeLayout) main.findViewById(R.id.iconRL0);
		assertEquals("Navigation", ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals("Weather", ((TextView) ((RelativeLayout) main.findViewById(R.id.iconRL2)).getChildAt(1)).getText().toString());
		assertTrue(first.isClickable());
	}
}
