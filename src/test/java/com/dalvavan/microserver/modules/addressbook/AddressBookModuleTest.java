package com.dalvavan.microserver.modules.addressbook;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static com.sellevia.android.appmgr.HttpClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.Phone;
import com.sellevia.android.appmgr.ServerTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressBookModuleTest extends ServerTest {

	@Test
	public void addressBookListsContactsInJsonAndXml() throws Exception {
		Phone.contact("Alice Smith", "5551234");
		Phone.contact("Bob Jones", "5555678");
		HttpClient r = get(base + "/addressbook?format=json");
		assertEquals(200, r.status);
		JSONObject book = new JSONObject(r.text()).getJSONObject("addressbook");
		assertEquals(2, book.getInt("count"));
		JSONArray contacts = book.getJSONArray("contacts");
		assertEquals("Alice", contacts.getJSONObject(0).getJSONObject("name").getString("first"));
		assertEquals("5555678", contacts.getJSONObject(1).getJSONObject("number").getString("mobile"));

		String xml = post(base + "/addressbook", "index=B&fields=name").text();
		assertTrue(xml, xml.contains("<name><first>Bob</first><last>Jones</last>"));
		assertTrue(xml, xml.contains("<count>1</count><status>0</status></addressbook>"));
		assertEquals(405, request("DELETE", base + "/addressbook", null).status);
	}
}
