package com.sellevia.android.appmgr.configfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellevia.android.appmgr.model.AppInfo;
import com.sellevia.android.appmgr.model.PolicyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PolicyInfoParserTest {

	private static PolicyInfo parse(String xml) throws Exception {
		return new PolicyInfoParser().parsePolicyInfo(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void defaultPolicyIsReadWhenNoneWasSaved() throws Exception {
		PolicyInfo policy = new PolicyInfoParser().parsePolicyInfo(PolicyInfoParser.LOCAL_POLICY);
		assertEquals("default", policy.getPolicyID());
		assertEquals(Integer.valueOf(0), policy.getRules().get(47));
		assertEquals(4, policy.getAppList().size());
		AppInfo music = policy.getAppList().get(1);
		assertEquals("com.example.carmusic", music.getSplit0PackageName());
		assertEquals("com.example.carmusic,,com.example.carmusic.lite", music.getFullPackageName());
		assertTrue(music.isRestriction());
		assertFalse(policy.getAppList().get(2).isRestriction());
	}

	@Test
	public void attributesTargetAndLanguages() throws Exception {
		PolicyInfo policy = parse("<policy policyID='P7' unitType='HU-X' regionInfo='JP'>"
				+ "<rule no='3' value='5'/>"
				+ "<app packageName='a.b' appNameEN='Nav' appNameJP='ナビ' appDescriptionEN='d' appDisplay='2' appSupport='1'/>"
				+ "</policy>");
		assertEquals("HU-X", policy.getTargetInfo().getUnitType());
		assertEquals(Integer.valueOf(5), policy.getRules().get(3));
		AppInfo app = policy.getAppList().get(0);
		assertEquals(2, app.getDisplay());
		assertTrue(app.isSupport());
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			assertEquals("ナビ", app.getName());
			assertEquals("d", app.getDescription());
			Locale.setDefault(Locale.FRANCE);
			assertEquals("Nav", app.getName());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void whatIsNoPolicyIsRefused() throws Exception {
		for (String xml : new String[] { "<apps><app packageName='a'/></apps>", "<policy><app appNameEN='x'/></policy>",
				"<other/>", "<policy><rule no='x' value='1'/></policy>" }) {
			try {
				parse(xml);
				fail(xml);
			} catch (Exception expected) {
			}
		}
	}
}
