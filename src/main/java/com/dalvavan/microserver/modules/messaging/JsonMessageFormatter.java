package com.dalvavan.microserver.modules.messaging;

import android.util.Log;

import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonMessageFormatter extends MessageFormatter {
	protected byte[] buildJsonResponse(int statusCode, String description) throws IllegalArgumentException, IllegalStateException, IOException, JSONException {
		JSONObject root = new JSONObject();
		JSONObject jSmsObj = new JSONObject();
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
				jSmsObj.put("status", Integer.toString(statusCode));
				// error description
				jSmsObj.put("description", description);
				jSmsObj.put("id", params.get("id"));
				jSmsObj.put("numbers", params.get("numbers"));
				jSmsObj.put("msg", params.get("message"));
			} else if (cmd.equals("mark")) {
				// error code
				jSmsObj.put("status", Integer.toString(statusCode));
				// error description
				jSmsObj.put("description", description);
			}
		} else {
			if (messages != null) {
				JSONArray jMsgsArray = new JSONArray();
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
					record.contact = MessagingModule.lookupContact(record.address, context);
					if (category.equals("inbox")) {
						jMsgsArray.put(record.toJson("sender"));
					} else {
						jMsgsArray.put(record.toJson("recipient"));
					}
					i++;
					added++;
				}
				jSmsObj.put("messages", jMsgsArray);
				jSmsObj.put("status", 0);
				jSmsObj.put("description", "OK");
			} else {
				jSmsObj.put("status", -1);
				jSmsObj.put("description", "no messages");
			}
			jSmsObj.put("category", category);
			jSmsObj.put("offset", offset);
			jSmsObj.put("count", count);
			jSmsObj.put("from-date", from_date);
			jSmsObj.put("to-date", to_date);
		}
		root.put("messaging", jSmsObj);
		return root.toString().getBytes();
	}
}
