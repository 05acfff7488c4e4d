package com.sellevia.android.appmgr;

import android.content.Context;

import com.dalvavan.microserver.MSConfig;
import com.dalvavan.microserver.MSServiceHelper;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.interceptor.httpsrequest.LocalHttpsInterceptor;
import com.dalvavan.microserver.modulekit.MSHTTPModuleAdapter;
import com.dalvavan.microserver.modules.AudioLibraryModuleFactory;
import com.dalvavan.microserver.modules.BuildConfigurationModuleFactory;
import com.dalvavan.microserver.modules.DebugModuleFactory;
import com.dalvavan.microserver.modules.ImageProxyModuleFactory;
import com.dalvavan.microserver.modules.InfoModuleFactory;
import com.dalvavan.microserver.modules.KeyValueStoreModuleFactory;
import com.dalvavan.microserver.modules.LocalAssetModuleFactory;
import com.dalvavan.microserver.modules.LocalPlayBackModuleFactory;
import com.dalvavan.microserver.modules.TimeStampModuleFactory;
import com.dalvavan.microserver.modules.addressbook.AddressBookModuleFactory;
import com.dalvavan.microserver.modules.location.http.LocationModuleFactory;
import com.dalvavan.microserver.modules.location.websocket.LocationWebSocketFactory;
import com.dalvavan.microserver.modules.messaging.MessagingModuleFactory;
import com.sellevia.android.appmgr.extend.BatteryLevelModule;
import com.sellevia.android.appmgr.interceptor.PreflightResponseInterceptor;
import com.sellevia.smartaccess.inappbilling.ConsumptionBillingModule;
import com.sellevia.smartaccess.inappbilling.PaidConsumptionBillingModule;

import java.io.IOException;

/**
 * Builds the app's MicroServer configuration, with every module mounted under its path, and starts
 * the server.
 */
public class MSModuleHelperManager {

	private static final String TAG = "MSModuleHelperManager";

	/**
	 * The setting (a system property) that gives the server's Wi-Fi HTTP port.
	 */
	public static final String PORT_SETTING = "mws.port";

	/**
	 * The setting (a system property) that gives the port of the head unit's bearer.
	 */
	public static final String BEARER_PORT_SETTING = "mws.bearer.port";

	public static MSServiceHelper getMSServiceHelper(Context appCtx) {
		return new MSServiceHelper(appCtx);
	}

	public static MSConfig createMSConfig() {
		MSConfig config = new MSConfig();
		config.setWiFiHttpPort(Integer.getInteger(PORT_SETTING, config.getWiFiHttpPort()));
		config.setBearerPort(Integer.getInteger(BEARER_PORT_SETTING, config.getBearerPort()));
		config.addModule("/timestamp", new TimeStampModuleFactory());
		config.addModule("/kvs", new KeyValueStoreModuleFactory());
		config.addModule("/version", new BuildConfigurationModuleFactory());
		config.addModule("/debug", new DebugModuleFactory());
		config.addModule("/info", new InfoModuleFactory());
		config.addModule("/audiolibrary", new AudioLibraryModuleFactory());
		config.addModule("/localasset", new LocalAssetModuleFactory());
		config.addModule("/imageproxy", new ImageProxyModuleFactory());
		config.addModule("/addressbook", new AddressBookModuleFactory());
		config.addModule("/messaging", new MessagingModuleFactory());
		config.addModule("/location", new LocationModuleFactory());
		config.addWebSocket("/locationwebsocket", new LocationWebSocketFactory());
		config.addModule("/batterylevel", new MSHTTPModuleAdapter(() -> new BatteryLevelModule(MicroServer.getInstance().getContext())));
		config.addModule("/localplayback", new LocalPlayBackModuleFactory());
		config.addHTTPProxyResponseInterceptor(new PreflightResponseInterceptor());
		config.addHTTPSProxyRequestInterceptor(new LocalHttpsInterceptor());
		config.addModule("/consumptionbilling", new MSHTTPModuleAdapter(() -> new ConsumptionBillingModule(MicroServer.getInstance().getContext())));
		config.addModule("/paidconsumptionbilling", new MSHTTPModuleAdapter(() -> new PaidConsumptionBillingModule(MicroServer.getInstance().getContext())));
		return config;
	}

	public static void startMws(Context appCtx, MSServiceHelper helper, MSConfig config) {
		try {
			helper.start(config);
		} catch (IOException e) {
			MicroServer.Logger.w(TAG, "MicroServer did not start", e);
		}
	}
}
