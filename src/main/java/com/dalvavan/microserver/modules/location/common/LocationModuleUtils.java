package com.dalvavan.microserver.modules.location.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationModuleUtils {

	/**
	 * @return the position in the shape of a W3C Geolocation Position: {"coords":{...},"timestamp":ms}
	 */
	public static JSONObject toJson(Location location) throws JSONException {
		JSONObject coords = new JSONObject();
		coords.put("latitude", location.getLatitude());
		coords.put("longitude", location.getLongitude());
		coords.put("altitude", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL);
		coords.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
		coords.put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
		coords.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
		JSONObject position = new JSONObject();
		position.put("coords", coords);
		position.put("timestamp", location.getTime());
		return position;
	}

	/**
	 * @return true when a GPS or network location provider is on
	 */
	public static boolean isLocationServiceAvailable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
