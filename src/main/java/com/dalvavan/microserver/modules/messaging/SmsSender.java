package com.dalvavan.microserver.modules.messaging;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

class SmsSender {
	private static BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Messsaging Module", "SMS sent onReceive");
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					// message has been sent
					Log.d("Messsaging Module", "message has been sent");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					// error.
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					// error.
				case SmsManager.RESULT_ERROR_NULL_PDU:
					// error.
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.d("Messsaging Module", "error result=" + getResultCode());
					break;
			}
			context.unregisterReceiver(this);
		}
	};
	private BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Messsaging Module", "SMS delivered onReceive");
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					// message has been delivered to the recipient
					Log.d("Messsaging Module", "message has been delivered");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					// error.
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					// error.
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					// error.
				case SmsManager.RESULT_ERROR_NULL_PDU:
					// error.
					Log.d("Messsaging Module", "error result=" + getResultCode());
					break;
			}
			context.unregisterReceiver(this);
		}
	};
	
	/**
	 * @return id of the sent message in database
	 */
	public int sendSms(Context context, String numbers, String message) {
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.dalvavan.library.sms.SENT"), 0);
		PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.dalvavan.library.sms.DELIVERED"), 0);
		context.registerReceiver(sentReceiver, new IntentFilter("com.dalvavan.library.sms.SENT"));
		context.registerReceiver(deliveredReceiver, new IntentFilter("com.dalvavan.library.sms.DELIVERED"));
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(numbers, null, message, sentIntent, deliveredIntent);
		SentDatabase sdb = new SentDatabase(context);
		int id = sdb.saveSent(numbers, message);
		if (id < 0) {
			Log.e("Messsaging Module", "a problem when saving sent item");
		}
		return id;
	}

}
