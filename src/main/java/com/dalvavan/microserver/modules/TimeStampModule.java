/*
 * Answers a GET with the device's current local time as plain text in ISO-style form, and answers
 * any other method with 405 and a short message. Both answers carry no-cache and CORS headers.
 */
package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class TimeStampModule extends AbstractMSModuleImpl {
	/**
	 * The same headers go on both the 200 and the 405 reply.
	 */
	static Header[] headers = new Header[] {
		new BasicHeader("Cache-Control", "no-cache, no-store, must-revalidate"),
		new BasicHeader("Access-Control-Allow-Origin", "*"),
		new BasicHeader("Access-Control-Allow-Methods", "GET"),
		new BasicHeader("Access-Control-Allow-Headers", "*"),
		new BasicHeader("Access-Control-Allow-Credentials", "true"),
		new BasicHeader("Content-Type", "text/plain")
	};
	
	@Override
	protected byte[] doStart() {
		MicroServer.Logger.d("TSModule", "Time stamp started");
		if (isGetMethod()) {
			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			// Z prints the zone offset without a colon, such as "+0530"; Locale.US keeps the
			// digits ASCII whatever the device locale.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			String response = format.format(now);
			MicroServer.Logger.d("TSModule", "response:" + response);

			// The text is all ASCII, so the platform default charset encodes it as plain bytes.
			sendResponse(200, null, headers, response.getBytes());
		} else {
			MicroServer.Logger.d("TSModule", "TimeStamp module can only accept a GET request");
			String msg = "TimeStamp module can only accept a GET request";
			sendResponse(405, null, headers, msg.getBytes());
		}

		return null;
	}
	
}
