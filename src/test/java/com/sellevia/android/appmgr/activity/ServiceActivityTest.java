package com.sellevia.android.appmgr.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {

	@Test
	public void termsAndPolicyTimeChecks() {
		ServiceActivity screen = Robolectric.buildActivity(ScalingSettingActivity.class).setup().get();
		assertFalse(screen.chkRuleState());
		screen.mRuleShare.edit().putBoolean("appchk", true).commit();
		assertTrue(screen.chkRuleState());

		assertFalse(screen.chkPolicyTime());
		screen.savePolicyTime();
		assertFalse(screen.chkPolicyTime());
		screen.pref.edit().putLong("policyTime", System.currentTimeMillis() - ServiceActivity.POLICY_VALID_TIME - 1000).commit();
		assertTrue(screen.chkPolicyTime());
	}
}
