package com.sellevia.android.appmgr.extend;

import static com.sellevia.android.appmgr.HttpClient.get;
import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;

import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.Phone;
import com.sellevia.android.appmgr.ServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryLevelModuleTest extends ServerTest {

	@Test
	public void batteryLevelAnswersFromBatteryBroadcast() throws Exception {
		Phone.battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
		HttpClient r = get(base + "/batterylevel");
		assertEquals(200, r.status);
		JSONObject json = new JSONObject(r.text());
		assertEquals("M001I", json.getString("return_cd"));
		assertEquals(45, json.getInt("capacity"));
		assertEquals("charging", json.getString("state"));
	}
}
