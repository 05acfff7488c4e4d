package com.dalvavan.microserver.modules.messaging;

import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class SmsMessage {
	// ID d'enregistrement
	public int messageId;
	// address (phone number) of the sender or recipient
	public String address;
	// date
	public int date;
	// contenu du SMS
	public String body;
	// read state
	public int readState;

	public SmsMessage(int msgId, String addrId, String body, int date, int read_state) {
		this.messageId = msgId;
		this.address = addrId;
		this.date = date;
		this.body = body;
		this.readState = read_state;
	}

	// contact
	public Contact contact = null;
	
	public void writeXml(XmlSerializer serializer, String tagname) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "message");
		Utils.toXML(serializer, "id", Integer.toString(this.messageId));
		Utils.toXML(serializer, "msg", this.body);
		Utils.toXML(serializer, "date", Integer.toString(this.date));
		Utils.toXML(serializer, "read-state", Integer.toString(this.readState));
		if (this.contact != null) {
			contact.writeXml(serializer, tagname);
		}
		else {
			serializer.startTag(null, tagname);
			Utils.toXML(serializer, "number", this.address);
			serializer.endTag(null, tagname);
		}
		serializer.endTag(null, "message");
	}
	
	public JSONObject toJson(String tagname) throws JSONException {
		JSONObject jMessage = new JSONObject();
		jMessage.put("id", Integer.toString(this.messageId));
		jMessage.put("msg", this.body);
		jMessage.put("date", Integer.toString(this.date));
		jMessage.put("read-state", Integer.toString(this.readState));
		if (this.contact != null) {
			jMessage.put(tagname, this.contact.toJson());
		} else {
			JSONObject jNumberObj = new JSONObject();
			jNumberObj.put("number", this.address);
			jMessage.put(tagname, jNumberObj);
		}
		return jMessage;
	}
		
}
