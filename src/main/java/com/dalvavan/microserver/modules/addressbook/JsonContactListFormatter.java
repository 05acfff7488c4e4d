package com.dalvavan.microserver.modules.addressbook;

import java.io.IOException;
import java.util.ArrayList;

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

		String i1 = "A";
		String i2 = "Z";

		if (index != null && !category.equalsIgnoreCase("favorites")) {
			String[] demandedLetters = index.split(",");
			if (demandedLetters.length == 2) {
				String demanded1 = demandedLetters[0];
				String demanded2 = demandedLetters[1];
				i1 = (demanded1.length() == 0) ? "A" : demanded1;
				i2 = (demanded2.length() == 0) ? "Z" : demanded2;
			}
			if (demandedLetters.length == 1) {
				i1 = demandedLetters[0];
				i2 = i1;
			}
		}

		// format process
		int count = 0;
		if (this.contacts != null) {

			JSONArray arr = new JSONArray();
			ArrayList<Contact> row;

			// count cursor
			int listCounter = 0;

			boolean done = false;
			for (char i = i1.charAt(0); i <= i2.charAt(0) && !done; i++) {
				// letter list
				row = contacts.get(Character.toString(i));
				if (row != null) {
					for (Contact contact : row) {
						// check offset
						listCounter++;
						if (offset > 0 && offset > listCounter) {
							continue;
						}						
						JSONObject jo = contact.toJson(); 
						arr.put(jo);
							
						count++;
						if (count == limit) {
							done = true;
							break;
						}
					}
				}

			}
			output.put("conatcts", arr);

			output.put("count", count);
			output.put("status", 0);
		} else {
			// error
			output.put("status", -1);
		}

		parent.put("addressbook", output);

		String outputString = parent.toString();

		return outputString.getBytes();
	}
}
