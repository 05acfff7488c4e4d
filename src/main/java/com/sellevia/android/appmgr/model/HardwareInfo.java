package com.sellevia.android.appmgr.model;

/**
 * The head unit the lists are loaded for; id "default" when no unit is known.
 */
public class HardwareInfo {

	private String id = "default";
	private String model = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
