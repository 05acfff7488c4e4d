package com.sellevia.android.appmgr.service;

/**
 * An app of the policy as SelleviaService keeps it: names, descriptions and prices per language,
 * and what the head unit lets it show and do while driving, stopping and parking. Setters answer
 * SelleviaService.STATUS_OK.
 */
public class AppInfo {

	private String appID = "";
	private String packageName = "";
	private String appNameJP = "";
	private String appNameEN = "";
	private String appNameFR = "";
	private String appNameES = "";
	private String appDescriptionJP = "";
	private String appDescriptionEN = "";
	private String appDescriptionFR = "";
	private String appDescriptionES = "";
	private String releaseDate = "";
	private String appVer = "";
	private String appPriceJP = "";
	private String appPriceEN = "";
	private String appPriceFR = "";
	private String appPriceES = "";
	private String appDLSiteURL = "";
	private String appURLName = "";
	private String appIconDLURL = "";
	private String appCategory = "";
	private int appOrderOrigin;
	private int appRestriction;
	private int appDrivingDispCtrl;
	private int appDrivingOpeCtrl;
	private int appStoppingDispCtrl;
	private int appStoppingOpeCtrl;
	private int appParkingDispCtrl;
	private int appParkingOpeCtrl;
	private int appSoundType;
	private int appSupport;
	private int appDisplay;

	public String getAppID() {
		return appID;
	}

	public int setAppID(String value) {
		appID = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getPackageName() {
		return packageName;
	}

	public int setPackageName(String value) {
		packageName = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppNameJP() {
		return appNameJP;
	}

	public int setAppNameJP(String value) {
		appNameJP = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppNameEN() {
		return appNameEN;
	}

	public int setAppNameEN(String value) {
		appNameEN = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppNameFR() {
		return appNameFR;
	}

	public int setAppNameFR(String value) {
		appNameFR = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppNameES() {
		return appNameES;
	}

	public int setAppNameES(String value) {
		appNameES = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppDescriptionJP() {
		return appDescriptionJP;
	}

	public int setAppDescriptionJP(String value) {
		appDescriptionJP = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppDescriptionEN() {
		return appDescriptionEN;
	}

	public int setAppDescriptionEN(String value) {
		appDescriptionEN = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppDescriptionFR() {
		return appDescriptionFR;
	}

	public int setAppDescriptionFR(String value) {
		appDescriptionFR = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppDescriptionES() {
		return appDescriptionES;
	}

	public int setAppDescriptionES(String value) {
		appDescriptionES = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public int setReleaseDate(String value) {
		releaseDate = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppVer() {
		return appVer;
	}

	public int setAppVer(String value) {
		appVer = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppPriceJP() {
		return appPriceJP;
	}

	public int setAppPriceJP(String value) {
		appPriceJP = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppPriceEN() {
		return appPriceEN;
	}

	public int setAppPriceEN(String value) {
		appPriceEN = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppPriceFR() {
		return appPriceFR;
	}

	public int setAppPriceFR(String value) {
		appPriceFR = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppPriceES() {
		return appPriceES;
	}

	public int setAppPriceES(String value) {
		appPriceES = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppDLSiteURL() {
		return appDLSiteURL;
	}

	public int setAppDLSiteURL(String value) {
		appDLSiteURL = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppURLName() {
		return appURLName;
	}

	public int setAppURLName(String value) {
		appURLName = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppIconDLURL() {
		return appIconDLURL;
	}

	public int setAppIconDLURL(String value) {
		appIconDLURL = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public String getAppCategory() {
		return appCategory;
	}

	public int setAppCategory(String value) {
		appCategory = value == null ? "" : value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppOrderOrigin() {
		return appOrderOrigin;
	}

	public int setAppOrderOrigin(int value) {
		appOrderOrigin = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppRestriction() {
		return appRestriction;
	}

	public int setAppRestriction(int value) {
		appRestriction = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppDrivingDispCtrl() {
		return appDrivingDispCtrl;
	}

	public int setAppDrivingDispCtrl(int value) {
		appDrivingDispCtrl = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppDrivingOpeCtrl() {
		return appDrivingOpeCtrl;
	}

	public int setAppDrivingOpeCtrl(int value) {
		appDrivingOpeCtrl = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppStoppingDispCtrl() {
		return appStoppingDispCtrl;
	}

	public int setAppStoppingDispCtrl(int value) {
		appStoppingDispCtrl = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppStoppingOpeCtrl() {
		return appStoppingOpeCtrl;
	}

	public int setAppStoppingOpeCtrl(int value) {
		appStoppingOpeCtrl = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppParkingDispCtrl() {
		return appParkingDispCtrl;
	}

	public int setAppParkingDispCtrl(int value) {
		appParkingDispCtrl = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppParkingOpeCtrl() {
		return appParkingOpeCtrl;
	}

	public int setAppParkingOpeCtrl(int value) {
		appParkingOpeCtrl = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppSoundType() {
		return appSoundType;
	}

	public int setAppSoundType(int value) {
		appSoundType = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppSupport() {
		return appSupport;
	}

	public int setAppSupport(int value) {
		appSupport = value;
		return SelleviaService.STATUS_OK;
	}

	public int getAppDisplay() {
		return appDisplay;
	}

	public int setAppDisplay(int value) {
		appDisplay = value;
		return SelleviaService.STATUS_OK;
	}
}
