package com.dalvavan.microserver.modules.messaging;

import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class Contact {
	public String contactId;
	public String number;
	public String firstName;
	public String lastName;
	
	public void writeXml(XmlSerializer serializer, String tagname) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, tagname);
		Utils.toXML(serializer, "id", this.contactId);
		Utils.toXML(serializer, "first-name", this.firstName);
		Utils.toXML(serializer, "last-name", this.lastName);
		Utils.toXML(serializer, "number", this.number);
		serializer.endTag(null, tagname);
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jcObj = new JSONObject();
		jcObj.put("id", this.contactId);
		jcObj.put("first-name", this.firstName);
		jcObj.put("last-name", this.lastName);
		jcObj.put("number", this.number);
		return jcObj;
	}
	
}
