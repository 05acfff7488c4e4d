package com.sellevia.android.appmgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellevia.android.appmgr.AppListManagerTest;
import com.sellevia.android.appmgr.R;
import com.sellevia.android.appmgr.Screens;
import com.sellevia.android.appmgr.ServerTest;
import com.sellevia.android.appmgr.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
