package com.sellevia.android.appmgr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Arrays;

/**
 * The phone's contacts and SMS providers ("com.android.contacts" and "sms") for the tests and the
 * start command: the tables and columns that the modules read, in an in-memory database.
 */
public class PhoneProvider extends ContentProvider {

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
				+ " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
				+ " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, address TEXT, body TEXT, date INTEGER,"
				+ " seen INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] q = where(uri, selection, args);
		return db.query(q[0], projection, q[1], Arrays.copyOfRange(q, 2, q.length), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] q = where(uri, selection, args);
		return db.update(q[0], values, q[1], Arrays.copyOfRange(q, 2, q.length));
	}

	/**
	 * @return table, selection, then the selection's arguments
	 */
	private static String[] where(Uri uri, String selection, String[] args) {
		String path = uri.getPath();
		String table = "data";
		String extra = null;
		String value = null;
		if (path.startsWith("/contacts")) {
			table = "contacts";
		} else if (path.startsWith("/phone_lookup/")) {
			table = "contacts";
			extra = "_id IN (SELECT contact_id FROM data WHERE data1 = ?)";
			value = uri.getLastPathSegment();
		} else if (path.equals("/data/phones")) {
			extra = "mimetype = ?";
			value = Phone.CONTENT_ITEM_TYPE;
		} else if (path.equals("/data/emails")) {
			extra = "mimetype = ?";
			value = Email.CONTENT_ITEM_TYPE;
		} else if (path.equals("/inbox") || path.equals("/sent")) {
			table = "sms";
			extra = "type = ?";
			value = path.equals("/inbox") ? "1" : "2";
		}
		String[] q = { table, selection };
		if (args != null) {
			q = concat(q, args);
		}
		if (extra != null) {
			q[1] = selection == null ? extra : "(" + selection + ") AND " + extra;
			q = concat(q, new String[] { value });
		}
		return q;
	}

	private static String[] concat(String[] a, String[] b) {
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
