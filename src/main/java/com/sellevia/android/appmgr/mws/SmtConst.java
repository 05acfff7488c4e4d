/*
 * Defines one constant, LOG_TAG, as a shared tag string for logging.
 */
package com.sellevia.android.appmgr.mws;

public class SmtConst {

	public static final String LOG_TAG = "SA";

}
