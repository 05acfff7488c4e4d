package com.dalvavan.microserver.modules.messaging;

import android.util.Log;
import android.util.Xml;

import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.xmlpull.v1.XmlSerializer;

class XmlMessageFormatter extends MessageFormatter {
	private StringWriter writer = new StringWriter();
	private XmlSerializer serializer = Xml.newSerializer();
	
	XmlMessageFormatter() throws IllegalArgumentException, IllegalStateException, IOException {
		super();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "messaging");
	}
	
	private void finish() throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.endTag(null, "messaging");
		serializer.endDocument();
		serializer.flush();
	}
	
	protected byte[] buildXmlResponse(int statusCode, String description) throws IllegalArgumentException, IllegalStateException, IOException, JSONException {
		String tagName;
		// messages category sender or recipient
		String category = params.get("category");
		int offset = Utils.toInt(params.get("offset"), 0);
		int count = Utils.toInt(params.get("count"), 100);
		int from_date = Utils.toInt(params.get("from-date"), 0);
		int to_date = Utils.toInt(params.get("to-date"), 0);
		Log.d("Messsaging Module", "offset=" + offset + ",count=" + count + ",from_date=" + from_date + ",to_date=" + to_date);
		String cmd = params.get("cmd");
		if (cmd != null) {
			if (cmd.equals("send")) {
				// error code
				Utils.toXML(serializer, "status", Integer.toString(statusCode));
				// error description
				Utils.toXML(serializer, "description", description);
				Utils.toXML(serializer, "id", params.get("id"));
				Utils.toXML(serializer, "numbers", params.get("numbers"));
				Utils.toXML(serializer, "msg", params.get("message"));
			} else if (cmd.equals("mark")) {
				// error code
				Utils.toXML(serializer, "status", Integer.toString(statusCode));
				// error description
				Utils.toXML(serializer, "description", description);
			}
		} else {
			// check if there are messages
			if (messages != null) {
				// tag for a set of messages
				serializer.startTag(null, "messages");
				int added = 0;
				int i = 0;
				for (SmsMessage record : messages) {
					if (offset > 0) {
						if (offset <= i) {
							if (added == count) {
								break; // limit the number of SMS
							}
						} else {
							// skip this smsMsg
							i++;
							continue;
						}
					} else {
						if (to_date > 0) {
							if (record.date >= to_date) {
								// skip this smsMsg
								i++;
								continue;
							}
						}
						if (from_date > 0) {
							if (record.date <= from_date) {
								break; // reminder messages are out of range.
							}
						}
						if (added == count) {
							break; // limit the number of SMS
						}
					}
					// search in the contact database
					record.contact = MessagingModule.lookupContact(record.address, context);
					if (category.equals("inbox")) {
						tagName = "sender";
					} else {
						tagName = "recipient";
					}
					record.writeXml(serializer, tagName);
					i++;
					added++;
				}
				// close body tag
				serializer.endTag(null, "messages");
				// error code
				Utils.toXML(serializer, "status", Integer.toString(statusCode));
				// error description
				Utils.toXML(serializer, "description", description);
			} else {
				Utils.toXML(serializer, "status", Integer.toString(-1));
				// error description
				Utils.toXML(serializer, "description", "no messages");
			}
			Utils.toXML(serializer, "category", category);
			Utils.toXML(serializer, "offset", Integer.toString(offset));
			Utils.toXML(serializer, "count", Integer.toString(count));
			Utils.toXML(serializer, "from-date", Integer.toString(from_date));
			Utils.toXML(serializer, "to-date", Integer.toString(to_date));
		}
		this.finish();
		return writer.toString().getBytes();
	}
	
}
