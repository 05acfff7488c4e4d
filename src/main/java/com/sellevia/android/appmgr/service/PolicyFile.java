package com.sellevia.android.appmgr.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The policy the app manager hands to SelleviaService: the target head unit, the rules and the app
 * list, with the state of the hand-over (0 started, 2 done).
 */
public class PolicyFile {

	private final ServiceLogger mLogger;
	private PolicyInfo mPolicyInfo = new PolicyInfo();
	private final AppList mAppList = new AppList();
	private int mState = 0;

	/**
	 * The target head unit and the rules (number to value; a rule not given is 0).
	 */
	public static class PolicyInfo {
		private String regionInfo = "";
		private String unitType = "";
		private String productName = "";
		private String policyID = "";
		private String policyDate = "";
		private final Map<Integer, Integer> rules = new HashMap<Integer, Integer>();

		public String getRegionInfo() {
			return regionInfo;
		}

		public int setRegionInfo(String value) {
			regionInfo = value;
			return SelleviaService.STATUS_OK;
		}

		public String getUnitType() {
			return unitType;
		}

		public int setUnitType(String value) {
			unitType = value;
			return SelleviaService.STATUS_OK;
		}

		public String getProductName() {
			return productName;
		}

		public int setProductName(String value) {
			productName = value;
			return SelleviaService.STATUS_OK;
		}

		public String getPolicyID() {
			return policyID;
		}

		public int setPolicyID(String value) {
			policyID = value;
			return SelleviaService.STATUS_OK;
		}

		public String getPolicyDate() {
			return policyDate;
		}

		public int setPolicyDate(String value) {
			policyDate = value;
			return SelleviaService.STATUS_OK;
		}

		public synchronized int getRule(int ruleNo) {
			Integer value = rules.get(ruleNo);
			return value == null ? 0 : value;
		}

		public synchronized int setRule(int ruleNo, int value) {
			rules.put(ruleNo, value);
			return SelleviaService.STATUS_OK;
		}
	}

	/**
	 * The apps of the policy.
	 */
	public static class AppList {
		public final ArrayList<AppInfo> appList = new ArrayList<AppInfo>();

		public AppInfo getAppInfo(int index) {
			return appList.get(index);
		}

		/**
		 * @return the index of the new, empty app
		 */
		public int createAppInfo() {
			appList.add(new AppInfo());
			return appList.size() - 1;
		}

		public int deleteAllAppInfo() {
			appList.clear();
			return SelleviaService.STATUS_OK;
		}

		public int getSize() {
			return appList.size();
		}
	}

	public PolicyFile(Context context, ServiceLogger logger) {
		mLogger = logger;
	}

	/**
	 * Starts a new policy: no target, no rules.
	 */
	public int setInitPolicyInfo() {
		mPolicyInfo = new PolicyInfo();
		return SelleviaService.STATUS_OK;
	}

	/**
	 * @return the policy, empty until the first one is handed over
	 */
	public PolicyInfo getPolicyInfo() {
		return mPolicyInfo;
	}

	public AppList getAppList() {
		return mAppList;
	}

	public int setStatePolicyInfo(int state) {
		mState = state;
		mLogger.write("[policy] state " + state + ", apps " + mAppList.getSize());
		return SelleviaService.STATUS_OK;
	}

	public int getStatePolicyInfo() {
		return mState;
	}
}
