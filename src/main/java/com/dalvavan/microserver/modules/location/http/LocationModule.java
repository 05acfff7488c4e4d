package com.dalvavan.microserver.modules.location.http;

import android.location.Location;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.modules.location.common.LocationEngine;
import com.dalvavan.microserver.modules.location.common.LocationModuleUtils;
import com.dalvavan.microserver.utils.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET answers the current position once, as LocationWebSocket's getCurrentPosition does:
 * 200 {"status":0,"geolocation":{...}}, else 503 {"status":-1,"message":...}; "timeout" (ms) in the
 * query bounds the wait for a first position.
 */
class LocationModule extends AbstractMSModuleImpl {

	static final String LOGTAG = "LocationModule";
	static final int TIMEOUT_MILLIS = 10000;

	static Header[] headers = new Header[] {
			new BasicHeader("Content-Type", "application/json"),
			new BasicHeader("Cache-Control", "no-cache"),
			new BasicHeader("Access-Control-Allow-Origin", "*"),
			new BasicHeader("Access-Control-Allow-Methods", "GET")
	};

	/**
	 * Waits for the first position or error.
	 */
	static class OneShotObserver implements LocationEngine.IObserver {
		private final CountDownLatch mDone = new CountDownLatch(1);
		private volatile Location mLocation;
		private volatile String mError = "Timeout: failed to get location";

		@Override
		public void onPermissionError() {
			finish(null, "No permission");
		}

		@Override
		public void onLocationChanged(Location location) {
			finish(location, null);
		}

		@Override
		public void onDisconnected() {
			finish(null, "Unexpectedly disconnected");
		}

		@Override
		public void onConnectionFailed(String message) {
			finish(null, message);
		}

		private void finish(Location location, String error) {
			if (mDone.getCount() > 0) {
				mLocation = location;
				mError = error;
				mDone.countDown();
			}
		}
	}

	@Override
	protected byte[] doStart() {
		if (!isGetMethod()) {
			sendResponse(405, null, headers, null);
			return null;
		}
		String error = "location service is unavailable.";
		Location location = null;
		if (LocationModuleUtils.isLocationServiceAvailable(getContext())) {
			LocationEngine engine = LocationEngine.getInstance();
			location = engine.getLastLocation();
			if (location == null) {
				OneShotObserver observer = new OneShotObserver();
				engine.addObserver(observer);
				try {
					observer.mDone.await(Utils.toInt(getRequestUri().getQueryParameter("timeout"), TIMEOUT_MILLIS),
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} finally {
					engine.removeObserver(observer);
				}
				location = observer.mLocation;
				error = observer.mError;
			}
		}
		JSONObject json = new JSONObject();
		try {
			if (location != null) {
				json.put("status", 0);
				json.put("geolocation", LocationModuleUtils.toJson(location));
			} else {
				json.put("status", -1);
				json.put("message", error);
			}
		} catch (JSONException e) {
			MicroServer.Logger.w(LOGTAG, e);
		}
		sendResponse(location != null ? 200 : 503, null, headers, json.toString().getBytes());
		return null;
	}
}
