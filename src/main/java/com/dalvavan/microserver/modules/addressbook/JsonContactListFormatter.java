/*
 * Builds JSON bytes under an "addressbook" object holding index and category, plus the selected
 * contacts, their count and status 0, or only status -1 when contacts is null.
 */
package com.dalvavan.microserver.modules.addressbook;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonContactListFormatter extends ContactListFormatter {

	public JsonContactListFormatter() {
		super();
	}

	protected byte[] formatJson() throws IllegalArgumentException,
			IllegalStateException, IOException, JSONException {

		JSONObject parent = new JSONObject();

		JSONObject output = new JSONObject();
		output.put("index", index);
		output.put("category", category);

		// format process
		int count = 0;
		if (this.contacts != null) {

			JSONArray arr = new JSONArray();
			// Count reflects what selectContacts returns, not the size of contacts.
			for (Contact contact : selectContacts()) {
				JSONObject jo = contact.toJson(); 
				arr.put(jo);

				count++;
			}
			output.put("contacts", arr);

			output.put("count", count);
			output.put("status", 0);
		} else {
			// error
			output.put("status", -1);
		}

		parent.put("addressbook", output);

		String outputString = parent.toString();

		// getBytes uses the platform default charset.
		return outputString.getBytes();
	}
}
