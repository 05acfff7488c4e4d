package com.sellevia.android.appmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * What the phone holds for the tests and the start command: battery state, contacts, SMS and position.
 */
public final class Phone {

	private static Application sApp;
	private static PhoneProvider sProvider;

	private Phone() {
	}

	/**
	 * Sets up what the start command's -Dtry.* properties ask for: -Dtry.battery=percent,
	 * -Dtry.contacts=name:number,..., -Dtry.sms=number:text,... (received messages),
	 * -Dtry.location=latitude,longitude. The user has granted the permissions the app asks for.
	 */
	public static void fromTryProperties() throws Exception {
		grantRequestedPermissions();
		if (System.getProperty("try.battery") != null) {
			battery(Integer.getInteger("try.battery"), BatteryManager.BATTERY_STATUS_CHARGING);
		}
		for (String entry : System.getProperty("try.contacts", "").split(",")) {
			if (entry.contains(":")) {
				contact(entry.split(":")[0], entry.split(":")[1]);
			}
		}
		long date = System.currentTimeMillis();
		for (String entry : System.getProperty("try.sms", "").split(",")) {
			if (entry.contains(":")) {
				sms(true, entry.split(":")[0], entry.split(":")[1], date -= 60000);
			}
		}
		if (System.getProperty("try.location") != null) {
			String[] latLon = System.getProperty("try.location").split(",");
			location(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
		}
	}

	/**
	 * Grants the runtime permissions of the manifest, as the user does when the app asks.
	 */
	public static void grantRequestedPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/**
	 * A GPS fix at that position, now.
	 */
	public static void location(double latitude, double longitude) {
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
	}

	/**
	 * The system's sticky battery broadcast.
	 */
	@SuppressWarnings("deprecation")
	public static void battery(int percent, int status) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	/**
	 * Adds a contact with a mobile number; "First Last" gives the given and family name.
	 */
	public static void contact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("has_phone_number", 1);
		long id = provider().db.insert("contacts", null, v);
		String[] names = (name + " ").split(" ", 2);
		data(id, StructuredName.CONTENT_ITEM_TYPE, name, names[0], names[1].trim());
		data(id, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, "2", null);
	}

	private static void data(long contactId, String mimetype, String data1, String data2, String data3) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		v.put("data2", data2);
		v.put("data3", data3);
		provider().db.insert("data", null, v);
	}

	/**
	 * Adds an SMS to the inbox (received) or the sent box.
	 */
	public static long sms(boolean received, String number, String text, long dateMillis) {
		ContentValues v = new ContentValues();
		v.put("type", received ? 1 : 2);
		v.put("address", number);
		v.put("body", text);
		v.put("date", dateMillis);
		return provider().db.insert("sms", null, v);
	}

	private static PhoneProvider provider() {
		if (sApp != RuntimeEnvironment.getApplication()) {
			sApp = RuntimeEnvironment.getApplication();
			sProvider = Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
			ShadowContentResolver.registerProviderInternal("sms", sProvider);
		}
		return sProvider;
	}
}
