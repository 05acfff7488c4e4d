package com.dalvavan.microserver.modules.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

class SentDatabase extends SQLiteOpenHelper {
	private Context context = null;

	public SentDatabase(Context context) {
		super(context, "com.dalvavan.library.sms.messages.db", null, 1);
		this.context = context;
	}

	/**
	 * 
	 * @param number number receiving the message
	 * @param message string: body of the message
	 * @return the id of the inserted row, or -1 on error
	 */
	public int saveSent(String number, String message) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues(4);
		long datetime = new Date().getTime();
		cv.put("date", datetime / 1000);
		cv.put("address", number);
		cv.put("body", message);
		cv.put("seen", 0); // not seen
		int id = (int) db.insert("sent", null, cv);
		db.close();
		return id;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// format: date, number, message, seen(0 or 1)
		// read state default 0 not read
		db.execSQL("CREATE TABLE sent ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "address TEXT," + "seen INTEGER," + // 0 -
																														    // not
																														    // seen
			"body TEXT," + "date INTEGER" + " ) ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS sent");
		onCreate(db);
	}

	/**
	 * 
	 * Update the read state for the message corresponding to the parameter id.
	 * @param id id of the message to change the flag
	 * @param read_state int 1 or 0
	 * @return the number of rows impacted: should be 1 or 0
	 */
	public int updateSeen(String id, int read_state) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put("seen", read_state);
		int result = db.update("sent", values, "_id = ? ", new String[] {
			id
		});
		db.close();
		return result;
	}

	/**
	 * 
	 * Query SMS sent messages
	 * @return ArrayList with the data found in the SMS sent box.
	 */
	public ArrayList<SmsMessage> querySent() {
		ArrayList<SmsMessage> list = new ArrayList<SmsMessage>();
		String[] projection = new String[] { "_id", "address", "body", "date", "seen" };
		Cursor cur = null;
		ContentResolver resolver = this.context.getContentResolver();
		cur = resolver.query(MessagingModule.SENT_URI, projection, null, null, "date DESC");
		if (cur == null) {
			Log.e("Messsaging Module", "could not retrieve SMS sentbox content");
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
