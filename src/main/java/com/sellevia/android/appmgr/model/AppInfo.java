package com.sellevia.android.appmgr.model;

import com.dalvavan.microserver.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An app of the policy as the screens show it. It keeps the attributes of its policy entry (see
 * PolicyInfoParser) under their names, e.g. "packageName", "appNameEN", "appRestriction".
 */
public class AppInfo {

	/** An app released within this many days carries the "new" badge. */
	private static final long NEW_DAYS = 30;

	private final Map<String, String> attributes = new HashMap<String, String>();
	private boolean installed = false;

	public void set(String name, String value) {
		attributes.put(name, value);
	}

	public String get(String name) {
		String value = attributes.get(name);
		return value == null ? "" : value;
	}

	public int getInt(String name) {
		return Utils.toInt(get(name), 0);
	}

	/**
	 * @return the package names of the app, ",,"-separated
	 */
	public String getFullPackageName() {
		return get("packageName");
	}

	public String getSplit0PackageName() {
		return getFullPackageName().split(",,")[0];
	}

	public String getName() {
		return localized("appName");
	}

	public String getDescription() {
		return localized("appDescription");
	}

	public String getPrice() {
		return localized("appPrice");
	}

	/** The value for the user's language (JP, FR, ES, else EN), or the English one when empty. */
	private String localized(String prefix) {
		String lang = Locale.getDefault().getLanguage();
		String suffix = "ja".equals(lang) ? "JP" : "fr".equals(lang) ? "FR" : "es".equals(lang) ? "ES" : "EN";
		String value = get(prefix + suffix);
		return value.length() > 0 ? value : get(prefix + "EN");
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isNew() {
		try {
			long released = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(get("releaseDate")).getTime();
			return System.currentTimeMillis() - released < NEW_DAYS * 24 * 60 * 60 * 1000;
		} catch (ParseException e) {
			return false;
		}
	}

	/** Whether the connected head unit supports the app. */
	public boolean isSupport() {
		return getInt("appSupport") == 1;
	}

	/** Whether the app may be used while the car is running. */
	public boolean isRestriction() {
		return getInt("appRestriction") == 1;
	}

	/** Display flags: 1 the home grid (landscape), 2 the app list (portrait). */
	public int getDisplay() {
		return getInt("appDisplay");
	}
}
