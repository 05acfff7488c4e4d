package com.dalvavan.microserver.modules.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

class InboxReader {
	private Context context = null;

	public InboxReader(Context context) {
		this.context = context;
	}

	public int markSeen(String id, int read_state) {
		ContentValues values = new ContentValues();
		values.put("seen", read_state);
		ContentResolver resolver = context.getContentResolver();
		int result = resolver.update(MessagingModule.INBOX_URI, values, "_id = ?",
				new String[] {
					id
				});
		return result;
	}
	
	public ArrayList<SmsMessage> queryInbox(String id) {
		ArrayList<SmsMessage> list = new ArrayList<SmsMessage>();
		String[] projection = new String[] { "_id", "address", "body", "date", "seen" };
		Cursor cur = null;
		ContentResolver resolver = context.getContentResolver();
		if (id != null && id.length() != 0) {
			cur = resolver.query(MessagingModule.INBOX_URI, projection, "_id = ?", new String[] {
				id
			}, "date DESC");
		} else {
			cur = resolver.query(MessagingModule.INBOX_URI, projection, null, null, "date DESC");
		}
		if (cur == null) {
			Log.e("Messsaging Module", "could not retrieve SMS inbox content");
			return list;
		}
		int _id = cur.getColumnIndex("_id");
		int address = cur.getColumnIndex("address");
		int body = cur.getColumnIndex("body");
		int date = cur.getColumnIndex("date");
		int seen = cur.getColumnIndex("seen");
		while (cur.moveToNext()) {
			SmsMessage record = new SmsMessage(cur.getInt(_id), cur.getString(address), cur.getString(body), (int) (cur.getLong(date) / 1000), cur.getInt(seen));
			list.add(record);
		}
		cur.close();
		return list;
	}
}
