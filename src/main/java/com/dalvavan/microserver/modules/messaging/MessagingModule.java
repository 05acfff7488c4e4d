package com.dalvavan.microserver.modules.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Module Messaging
class MessagingModule extends AbstractMSModuleImpl {
	
	public static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
    public static final Uri SENT_URI = Uri.parse("content://sms/sent");
	static public HashMap<String, Contact> contactCache = new HashMap<String, Contact>();
	/**
	 * 
	 * Lookup in the address book for the contact information
	 * 
	 * @param number number that belongs a contact in address book
	 * @param context the application context
	 * @return the contact information
	 */
	public static Contact lookupContact(String number, Context context) {
		Contact contact = null;
		if (number == null || number.equals("")) {
			Log.d("Messsaging Module", "phonenumber is null or empty.");
			return contact;
		}
		if (contactCache.containsKey(number)) {
			Log.d("Messsaging Module", "lookup() found in the cache");
			return contactCache.get(number); 
		}
		Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		ContentResolver resolver = context.getContentResolver();
		if (resolver != null) {
			Cursor cur = resolver.query(phoneUri, new String[] { PhoneLookup._ID,
				PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cur == null) {
				return null;
			}
			if (cur.moveToFirst()) {
				String contactId = cur.getString(cur.getColumnIndex(PhoneLookup._ID));
				String displayName = cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				contact = new Contact();
				contact.number = number;
				contact.contactId = contactId;
				// display_name, given_name, family_name, middle_name
				String[] names = queryContactNames(contactId, context);
				contact.firstName = names[1];
				contact.lastName = names[2];
				if (contact.firstName.equals("") && contact.lastName.equals("")) {
					contact.firstName = displayName;
				}
				contactCache.put(number, contact);
			} else {
				Log.d("Messsaging Module", "lookup_by_phonenumber() unknown phonenumber=" + number);
			}
			cur.close();
		}
		return contact;
	}

	private byte[] handleSentList(Map<String, String> query) {
		SentDatabase sdb = new SentDatabase(getContext());
		ArrayList<SmsMessage> smsList = sdb.querySent();
		return this.buildResponse(smsList, query, 0, "OK");
	}

	private byte[] handleSend(Map<String, String> query) {
		// numbers
		String numbers = query.get("numbers");
		// message
		String message = query.get("message");
		if (numbers == null) {
			return null;
		}
		if (message == null) {
			message = "";
		}
		Log.d("Messsaging Module", "processSend() to:" + numbers + " message:" + message);
		SmsSender sender = new SmsSender();
		int id = sender.sendSms(getContext(), numbers, message);
		if (id >= 0) {
			// success
			// add id in the original query then build response
			query.put("id", Integer.toString(id));
			return this.buildResponse(null, query, 0, "OK");
		}
		return this.buildResponse(null, query, -1, "error");
	}

	static class QueryException extends Exception {
		private static final long serialVersionUID = 7279867929054641380L;
	}

	private byte[] handleGet() throws QueryException {
		String queries = getRequestInfo().getQueries();
		return processCommand(queries);
	}

	private byte[] handlePost() throws QueryException {
		byte[] data = getWholeBody();
		String queryStr = new String(data);
		return processCommand(queryStr);
	}
	public byte[] processCommand(String queryStr) {
		Log.d("Messsaging Module", "processCommand queryStr="+queryStr);
		// build map of queries (name, value)
		Map<String, String> queryMap = new HashMap<String, String>();
		String[] couples = queryStr.split("&");
		for (String couple : couples) {
			String[] qry = couple.split("=");
			if (qry.length != 2) {
				Log.w("Messsaging Module", "malformed query parameter(ignored) " + couple);
				continue;
			}
			// decoding
			try {
				qry[0] = URLDecoder.decode(qry[0], "UTF-8");
				qry[1] = URLDecoder.decode(qry[1], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("Messsaging Module", "error while decoding query parameter", e);
			}
			queryMap.put(qry[0], qry[1]);
		}
		// necessary parameters
		String cmd = queryMap.get("cmd");
		String param = queryMap.get("category");
		if ("send".equals(cmd)) {
			return handleSend(queryMap);
		} else if ("mark".equals(cmd)) {
			return handleMark(queryMap);
		} else if ("inbox".equals(param)) {
			return handleInbox(queryMap);
		} else if ("sent".equals(param)) {
			return handleSentList(queryMap);
		} else {
			return null;
		}
	}

	@Override
	protected byte[] doStart() {
		try {
			byte[] body = null;
			MicroServer.Logger.d("Messsaging Module", "doStart");
			if (isGetMethod()) {
				body = handleGet();
			} else if (isPostMethod()) {
				body = handlePost();
			} else {
				// Status : 405
				// Method Not Allowed
				MicroServer.Logger.d("Messsaging Module", "It is unsupported method. " + getRequestInfo().getMethod());
				sendResponse(405, "un-supported method", DEFAULT_HEADERS, null);
			}

			if (body != null) {
				sendResponse(200, "", DEFAULT_HEADERS, body);
			} else {
				sendResponse(500, "No Contacts Data", DEFAULT_HEADERS, null);
			}

			return null;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// headers sent with every response
	static Header[] DEFAULT_HEADERS = { new BasicHeader("Cache-Control", "no-cache, no-store, must-revalidate"), new BasicHeader("Access-Control-Allow-Origin", "*"), new BasicHeader("Access-Control-Allow-Methods", "GET,POST"), new BasicHeader("Access-Control-Allow-Headers", "*"), new BasicHeader("Access-Control-Allow-Credentials", "true") };

	private static String[] queryContactNames(String contactId, Context context) {
		String[] projection = new String[] { StructuredName.DISPLAY_NAME, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME };
		String[] result = new String[] { "", "", "", "" };
		String[] params = new String[] { StructuredName.CONTENT_ITEM_TYPE, contactId };
		String selection = Data.MIMETYPE + " = ?  AND " + StructuredName.CONTACT_ID + " = ? ";
		Cursor cur = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, params, null);
		if (cur == null) {
			return result;
		}
		if (cur.moveToFirst()) {
			result[0] = cur.getString(cur.getColumnIndex(StructuredName.DISPLAY_NAME));
			result[1] = cur.getString(cur.getColumnIndex(StructuredName.GIVEN_NAME)); // firstName
			result[2] = cur.getString(cur.getColumnIndex(StructuredName.FAMILY_NAME));
			result[3] = cur.getString(cur.getColumnIndex(StructuredName.MIDDLE_NAME));
		}
		cur.close();
		if (result[0] == null) {
			result[0] = "";
		}
		if (result[1] == null) {
			result[1] = "";
		}
		if (result[2] == null) {
			result[2] = "";
		}
		if (result[3] == null) {
			result[3] = "";
		}
		return result;
	}

	private byte[] handleMark(Map<String, String> query) {
		String id = query.get("msg-id");
		String category = query.get("type");
		int read_state = Utils.toInt(query.get("read-state"), -1);
		if (category == null) {
			category = "inbox";
		}
		if (!category.equals("inbox")) {
			if (!category.equals("sent")) {
				return buildResponse(null, query, -1, "invalid parameter");
			}
		}
		if (id == null || read_state == -1) {
			return buildResponse(null, query, -1, "invalid parameter");
		}
		int result = 0;
		if (category.equals("inbox")) {
			// inbox
			InboxReader reader = new InboxReader(getContext());
			result = reader.markSeen(id, read_state);
		} else {
			// sent
			SentDatabase db = new SentDatabase(getContext());
			result = db.updateSeen(id, read_state);
		}
		if (result == 0) {
			return buildResponse(null, query, -1, "error update msg");
		} else {
			return buildResponse(null, query, 0, "OK");
		}
	}

	/**
	 * 
	 * @param recordSet ArrayList: list of SMS messages in the database. Can be null
	 * @param query Map: query parameters pass with the url
	 * @param statusCode int status code to put in the response
	 * @param description String
	 * @return the XML or JSON formatted response.
	 */
	private byte[] buildResponse(ArrayList<SmsMessage> recordSet, Map<String, String> query, int statusCode, String description) {
		byte[] data = null;
		String format = query.get("format");
		if (format != null && format.equalsIgnoreCase("json")) {
			JsonMessageFormatter jmf = new JsonMessageFormatter();
			jmf.initialize(recordSet, query, getContext());
			try {
				data = jmf.buildJsonResponse(statusCode, description);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else { // default: XML
			try {
				XmlMessageFormatter xmf = new XmlMessageFormatter();
				xmf.initialize(recordSet, query, getContext());
				data = xmf.buildXmlResponse(statusCode, description);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	private byte[] handleInbox(Map<String, String> query) {
		String id = query.get("id");
		InboxReader reader = new InboxReader(getContext());
		ArrayList<SmsMessage> list = reader.queryInbox(id);
		return this.buildResponse(list, query, 0, "OK");
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
