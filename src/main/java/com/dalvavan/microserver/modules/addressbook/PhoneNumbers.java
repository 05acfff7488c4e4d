/*
 * Home, mobile and work numbers of one contact, written as a JSON object or a "number" XML
 * element. Each starts as "" and is overwritten by loadPhoneNumbers when a row of that type
 * exists; a null value is dropped from both forms.
 */
package com.dalvavan.microserver.modules.addressbook;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class PhoneNumbers {

	public String workPhone;
	public String mobilePhone;
	public String homePhone;

	public PhoneNumbers() {
		workPhone = "";
		mobilePhone = "";
		homePhone = "";
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("work", workPhone);
		obj.put("mobile", mobilePhone);
		obj.put("home", homePhone);
		
		return obj;
	}

	public void writeXml(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "number");

		XmlUtils.writeTextElement(serializer, "work", workPhone);
		XmlUtils.writeTextElement(serializer, "mobile", mobilePhone);
		XmlUtils.writeTextElement(serializer, "home", homePhone);

		serializer.endTag(null, "number");
	}
}
