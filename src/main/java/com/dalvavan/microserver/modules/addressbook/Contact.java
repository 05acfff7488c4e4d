/*
 * One contact's loaded fields, written as a JSON object or as a "contact" XML element. Nested
 * address and phone numbers are written by their own classes, and only when they were loaded.
 * Fields left null are omitted from both forms.
 */
package com.dalvavan.microserver.modules.addressbook;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class Contact {
	public String contactId;
	public Address address;
	public String email;
	public String notes;
	public String web;
	public PhoneNumbers phoneNumbers;
	public String displayName;
	public String firstName;
	public String lastName;
	public String middleName;
	public String title;

	// additional attributes can be defined here

	public Contact() {
		// middleName, notes and web start as null and stay so unless the provider fills them.
		address = null;
		phoneNumbers = null;
		contactId = "";
		displayName = "";
		firstName = "";
		lastName = "";
		title = "";
		email = "";
	}

	public JSONObject toJson() throws JSONException {

		JSONObject obj = new JSONObject();

		// make name first
		JSONObject name = new JSONObject();
		name.put("first", firstName);
		name.put("last", lastName);
		// JSONObject.put removes the key for a null value, so "middle" is absent when no name was
		// loaded.
		name.put("middle", this.middleName);
		obj.put("name", name);

		// phone numbers
		if (phoneNumbers != null) {
			obj.put("number", phoneNumbers.toJson());
		}

		// address
		if (address != null) {
			obj.put("address", address.toJson());
		}

		// email
		if (email != null) {
			obj.put("email", email);
		}

		obj.put("notes", this.notes);
		obj.put("web", this.web);
		
		return obj;
	}

	public void writeXml(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {

		serializer.startTag(null, "contact");

		XmlUtils.writeTextElement(serializer, "email", email);
		XmlUtils.writeTextElement(serializer, "notes", notes);
		XmlUtils.writeTextElement(serializer, "web", web); 

		// XML child order is email, notes, web, name, address, number, which differs from the JSON
		// key order.
		writeName(serializer);

		// currently just support one address
		if (address != null) {
			address.writeXml(serializer);
		}

		// embed multiple phone numbers
		if (phoneNumbers != null) {
			phoneNumbers.writeXml(serializer);
		}
		
		// additional attributes also need to be inserted here

		serializer.endTag(null, "contact");
	}

	// CHECKSTYLE:OFF
	private void writeName(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "name");

		XmlUtils.writeTextElement(serializer, "first", firstName);
		XmlUtils.writeTextElement(serializer, "last", lastName);
		XmlUtils.writeTextElement(serializer, "middle", middleName);

		serializer.endTag(null, "name");
	}
	// CHECKSTYLE:ON
}
