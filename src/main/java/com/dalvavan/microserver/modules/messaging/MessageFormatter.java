package com.dalvavan.microserver.modules.messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

abstract class MessageFormatter {
	protected ArrayList<SmsMessage> messages = null;
	protected Context context;
	protected Map<String, String> params = null;
	public void initialize(ArrayList<SmsMessage> messages
			, Map<String, String> params, Context context) {
		this.messages = messages;
		this.params = params;
		this.context = context;
	}
	

}
