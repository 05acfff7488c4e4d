package com.sellevia.android.appmgr.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A policy: what head unit it targets, its rules (number to value) and its apps.
 */
public class PolicyInfo {

	private String policyID = "";
	private String policyDate = "";
	private String appmgrVersion = "";
	private final TargetInfo targetInfo = new TargetInfo();
	private final Map<Integer, Integer> rules = new LinkedHashMap<Integer, Integer>();
	private final List<AppInfo> appList = new ArrayList<AppInfo>();

	/**
	 * The head unit a policy is for.
	 */
	public static class TargetInfo {
		private String regionInfo = "";
		private String unitType = "";
		private String productName = "";

		public String getRegionInfo() {
			return regionInfo;
		}

		public void setRegionInfo(String regionInfo) {
			this.regionInfo = regionInfo;
		}

		public String getUnitType() {
			return unitType;
		}

		public void setUnitType(String unitType) {
			this.unitType = unitType;
		}

		public String getProductName() {
			return productName;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}
	}

	public TargetInfo getTargetInfo() {
		return targetInfo;
	}

	public String getPolicyID() {
		return policyID;
	}

	public void setPolicyID(String policyID) {
		this.policyID = policyID;
	}

	public String getPolicyDate() {
		return policyDate;
	}

	public void setPolicyDate(String policyDate) {
		this.policyDate = policyDate;
	}

	/** The latest app manager version the portal knows of, "" when it names none. */
	public String getAppmgrVersion() {
		return appmgrVersion;
	}

	public void setAppmgrVersion(String appmgrVersion) {
		this.appmgrVersion = appmgrVersion;
	}

	public Map<Integer, Integer> getRules() {
		return rules;
	}

	public List<AppInfo> getAppList() {
		return appList;
	}
}
