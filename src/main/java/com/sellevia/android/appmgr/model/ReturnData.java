package com.sellevia.android.appmgr.model;

/**
 * The outcome of a failed list load: "EXIT_THREAD" when the loader was told to stop, else the
 * error code shown to the user.
 */
public class ReturnData {

	public static final String EXIT_THREAD = "EXIT_THREAD";

	private final String returnCode;

	public ReturnData(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnCode() {
		return returnCode;
	}
}
