package com.dalvavan.microserver.modules.messaging;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static com.sellevia.android.appmgr.HttpClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellevia.android.appmgr.Phone;
import com.sellevia.android.appmgr.ServerTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingModuleTest extends ServerTest {

	@Test
	public void messagingListsSendsAndMarks() throws Exception {
		Phone.contact("Alice Smith", "5551234");
		long id = Phone.sms(true, "5551234", "Hello", 2000000000L);
		Phone.sms(true, "5559999", "Hi there", 1000000000L);
		Phone.sms(false, "5559999", "See you", 1500000000L);
		JSONObject list = new JSONObject(get(base + "/messaging?category=inbox&format=json").text()).getJSONObject("messaging");
		JSONArray messages = list.getJSONArray("messages");
		assertEquals(2, messages.length());
		assertEquals("Hello", messages.getJSONObject(0).getString("msg"));
		assertEquals("Alice", messages.getJSONObject(0).getJSONObject("sender").getString("first-name"));
		assertEquals("5559999", messages.getJSONObject(1).getJSONObject("sender").getString("number"));

		String xml = get(base + "/messaging?category=inbox&id=" + id).text();
		assertTrue(xml, xml.contains("<messages><message><id>" + id + "</id><msg>Hello</msg>"));
		xml = get(base + "/messaging?category=sent").text();
		assertTrue(xml, xml.contains("<msg>See you</msg><date>1500000</date><read-state>0</read-state><recipient><number>5559999</number>"));

		JSONObject sent = new JSONObject(post(base + "/messaging", "cmd=send&numbers=5551234&message=On+my+way&format=json")
				.text()).getJSONObject("messaging");
		assertEquals("0", sent.getString("status"));
		assertTrue(sent.getInt("id") > 0);
		assertEquals("On my way", sent.getString("msg"));

		String mark = post(base + "/messaging", "cmd=mark&msg-id=" + id + "&read-state=1").text();
		assertTrue(mark, mark.contains("<status>0</status>"));
		assertEquals(500, get(base + "/messaging?category=nothing").status);
		assertEquals(405, request("PUT", base + "/messaging", new byte[0]).status);
	}

	@Test
	public void messagingListsOnlyMessagesBetweenFromAndToDate() throws Exception {
		Phone.sms(true, "5551234", "old", 1000000000L);
		Phone.sms(true, "5551234", "middle", 2000000000L);
		Phone.sms(true, "5551234", "new", 3000000000L);
		String query = base + "/messaging?category=inbox&from-date=1500000&to-date=2500000";
		JSONArray messages = new JSONObject(get(query + "&format=json").text()).getJSONObject("messaging").getJSONArray("messages");
		assertEquals(1, messages.length());
		assertEquals("middle", messages.getJSONObject(0).getString("msg"));
		String xml = get(query).text();
		assertTrue(xml, xml.contains("<msg>middle</msg>") && !xml.contains("<msg>old</msg>") && !xml.contains("<msg>new</msg>"));
	}
}
