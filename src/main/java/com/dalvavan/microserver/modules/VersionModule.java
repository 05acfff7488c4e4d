/*
 * A GET answers 200 with the server's version string as the body. Any other method answers 405
 * with a reason text and no body. Both paths log under the tag "BCModule" and return null.
 */
package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;

/**
 * Version module will respond with the Version Number
 */

class VersionModule extends AbstractMSModuleImpl {

	/**
	 * Access-Control-Allow-Methods lists only GET, which is the only method doStart accepts.
	 */
	static Header[] versionHeaders = new Header[] {
			new BasicHeader("Cache-Control", "no-cache, no-store, must-revalidate"),
			new BasicHeader("Access-Control-Allow-Origin", "*"),
			new BasicHeader("Access-Control-Allow-Methods", "GET"),
			new BasicHeader("Access-Control-Allow-Headers", "*"),
			new BasicHeader("Access-Control-Allow-Credentials", "true") };

	VersionModule() {
	}

	@Override
	protected byte[] doStart() {
		if (isGetMethod()) {			
			String versionNum = MicroServer.getInstance().getVersion();			
			MicroServer.Logger.d("BCModule", "Version Number :: " + versionNum);
			sendResponse(200, null, versionHeaders, versionNum.getBytes());			
		} else {
			MicroServer.Logger.d("BCModule",
					"Version module can only accept a GET request");
			// The reason text goes in the second argument and the body argument is null.
			sendResponse(405,
					"Version module can only accept a GET request",
					versionHeaders, null);
		}
		return null;
	}

}
