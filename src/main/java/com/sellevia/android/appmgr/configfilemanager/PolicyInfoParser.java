package com.sellevia.android.appmgr.configfilemanager;

import android.content.Context;
import android.util.Xml;

import com.sellevia.android.appmgr.exception.ExceptionApplication;
import com.sellevia.android.appmgr.model.AppInfo;
import com.sellevia.android.appmgr.model.PolicyInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a policy. Its form:
 * <pre>
 * &lt;policy policyID="" policyDate="" regionInfo="" unitType="" productName="" appmgrVersion=""&gt;
 *   &lt;rule no="47" value="0"/&gt;
 *   &lt;app appID="" packageName="a.b,,a.c" appNameEN="" appDescriptionEN="" appPriceEN=""
 *        appRestriction="1" appDisplay="3" appSupport="1" ... /&gt;
 * &lt;/policy&gt;
 * </pre>
 * Each app attribute is named after the field of service.AppInfo it fills (names, descriptions
 * and prices per language JP, EN, FR, ES; releaseDate yyyyMMdd; ...).
 */
public class PolicyInfoParser {

	/** The policy saved from the last download, in the app's files. */
	public static final String POLICY_FILE = "policy_info.xml";

	/** Where parsePolicyInfo reads: the saved policy, or the default one shipped as an asset when none was saved. */
	public static final int LOCAL_POLICY = 2;

	/**
	 * @param kind LOCAL_POLICY for the saved policy (the default asset when none was saved); any
	 *             other value reads the default asset
	 */
	public PolicyInfo parsePolicyInfo(int kind) throws Exception {
		Context context = ExceptionApplication.getInstance();
		InputStream in = null;
		try {
			if (kind == LOCAL_POLICY) {
				try {
					in = context.openFileInput(POLICY_FILE);
				} catch (FileNotFoundException e) {
					in = null;
				}
			}
			if (in == null) {
				in = context.getAssets().open(POLICY_FILE);
			}
			return parsePolicyInfo(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public PolicyInfo parsePolicyInfo(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		PolicyInfo policy = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if ("policy".equals(tag)) {
				policy = new PolicyInfo();
				policy.setPolicyID(value(parser, "policyID"));
				policy.setPolicyDate(value(parser, "policyDate"));
				policy.setAppmgrVersion(value(parser, "appmgrVersion"));
				policy.getTargetInfo().setRegionInfo(value(parser, "regionInfo"));
				policy.getTargetInfo().setUnitType(value(parser, "unitType"));
				policy.getTargetInfo().setProductName(value(parser, "productName"));
			} else if (policy == null) {
				throw new IOException("not a policy: " + tag);
			} else if ("rule".equals(tag)) {
				policy.getRules().put(Integer.valueOf(value(parser, "no")), Integer.valueOf(value(parser, "value")));
			} else if ("app".equals(tag)) {
				AppInfo app = new AppInfo();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					app.set(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				if (app.getFullPackageName().length() == 0) {
					throw new IOException("app without packageName");
				}
				policy.getAppList().add(app);
			}
		}
		if (policy == null) {
			throw new IOException("no policy");
		}
		return policy;
	}

	private static String value(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? "" : value.trim();
	}
}
