package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dalvavan.microserver.MSConfig;
import com.dalvavan.microserver.MSServiceHelper;
import com.sellevia.android.appmgr.MSModuleHelperManager;

/**
 * The launcher: starts MicroServer.
 */
public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context appCtx = getApplicationContext();
		MSServiceHelper helper = MSModuleHelperManager.getMSServiceHelper(appCtx);
		MSConfig config = MSModuleHelperManager.createMSConfig();
		MSModuleHelperManager.startMws(appCtx, helper, config);
	}
}
