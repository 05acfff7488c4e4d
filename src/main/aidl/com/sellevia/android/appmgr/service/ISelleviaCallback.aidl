package com.sellevia.android.appmgr.service;

/**
 * Notifications of SelleviaService to a bound app: kind 1 = link state (a = state), kind 2 = data
 * from the head unit (a = protocol, b = command).
 */
oneway interface ISelleviaCallback {
	void onAccessoryNotify(int kind, int a, int b, in int[] params, String str);
}
