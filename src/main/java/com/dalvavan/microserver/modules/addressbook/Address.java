/*
 * Postal address of one contact, written either as a JSON object or as an "address" XML element.
 * Fields start as empty strings, but the provider may set them to null from cursor values, and
 * then the XML writer leaves those elements out.
 */
package com.dalvavan.microserver.modules.addressbook;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class Address {
	public String street = "";
	public String city = "";
	public String state = "";
	public String zipcode = "";
	public String country = "";
	public String region = "";

	public Address() {
	}

	/**
	 * region is held but never written here; JSONObject.put drops a key whose value is null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("street", street);
		obj.put("city", city);
		obj.put("state", state);
		obj.put("country", country);
		obj.put("zipcode", zipcode);

		return obj;
	}

	/**
	 * Each field goes through writeTextElement, which skips null values, so the element may
	 * contain fewer children.
	 */
	public void writeXml(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {

		serializer.startTag(null, "address");

		XmlUtils.writeTextElement(serializer, "street", street);
		XmlUtils.writeTextElement(serializer, "city", city);
		XmlUtils.writeTextElement(serializer, "state", state);
		XmlUtils.writeTextElement(serializer, "country", country);
		XmlUtils.writeTextElement(serializer, "zipcode", zipcode);

		serializer.endTag(null, "address");
	}
}
