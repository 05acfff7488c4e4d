/*
 * Handles address book requests sent by GET query string or as a url-encoded POST body. Both are
 * parsed into one parameter map. cmd=profileimg returns one contact's photo as PNG; any other
 * request returns the contact list as JSON or XML. A non-null byte result is sent with 200, a null
 * result with 500, and other methods get 405.
 */
package com.dalvavan.microserver.modules.addressbook;

import android.graphics.Bitmap;
import android.util.Log;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

class AddressBookModule extends AbstractMSModuleImpl {

	static Header[] headers = new Header[] {
			new BasicHeader("Cache-Control", "no-cache, no-store, must-revalidate"),
			new BasicHeader("Access-Control-Allow-Origin", "*"),
			new BasicHeader("Access-Control-Allow-Methods", "GET,POST"),
			new BasicHeader("Access-Control-Allow-Headers", "*"),
			new BasicHeader("Access-Control-Allow-Credentials", "true")
	};

	static class InvalidRequestException extends Exception {
		private static final long serialVersionUID = 7279867929054641380L;
	}

	private byte[] handleGet() throws InvalidRequestException {

		// The raw query string goes through the same parser as a POST body.
		return processCommand(getRequestInfo().getQueries());
	}

	private byte[] handlePost() throws InvalidRequestException {

		// application/x-www-form-urlencoded
		byte[] body = getWholeBody();
		// Only turns bytes into text with the default charset; percent-decoding happens later in
		// processCommand.
		String qstr = new String(body);
		return processCommand(qstr);
	}

	public byte[] processCommand(String queryStr) {

		Log.d("AddressBook Module", "processCommand queryStr=" + queryStr);

		Map<String, String> params = new HashMap<String, String>();
		// Example: "cmd=profileimg&id=7&w=64&h=64" yields four entries. "x=" splits to one part
		// and "a=b=c" to three, so both are skipped. For a repeated key the last value wins.
		for (String pair : queryStr.split("&")) {
			String[] kv = pair.split("=");
			if (kv.length != 2) {
				Log.w("AddressBook Module",
						"malformed query parameter(ignored) " + pair);
			} else {
				try {
					// If decoding fails, the pair is still stored with whatever values kv holds at
					// that point.
					kv[0] = URLDecoder.decode(kv[0], "UTF-8");
					kv[1] = URLDecoder.decode(kv[1], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e("AddressBook Module",
							"error while decoding query parameter", e);
				}
				params.put(kv[0], kv[1]);
			}
		}

		String cmd = params.get("cmd");
		// A missing or unknown cmd falls through to the contact list.
		if (cmd != null && "profileimg".equals(cmd)) {
			return profileImage(params);
		}

		return buildContactList(params);
	}

	/**
	 * Returns null, which becomes a 500, when id is empty, when w or h is missing or not positive,
	 * when the contact has no photo, or when encoding fails.
	 */
	public byte[] profileImage(Map<String, String> params) {

		String id = params.get("id");
		int w = XmlUtils.parseIntOrDefault(params.get("w"), -1);
		int h = XmlUtils.parseIntOrDefault(params.get("h"), -1);

		if (id == null || id.length() == 0 || w <= 0 || h <= 0) {
			return null;
		}

		ContactsProvider provider = new ContactsProvider(getContext());
		Bitmap bitmap = provider.loadContactPhoto(id, w, h);
		if (bitmap == null) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect.
		if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
			return baos.toByteArray();
		}

		return null;
	}

	@Override
	protected byte[] doStart() {
		try {
			byte[] contactListData = null;

			MicroServer.Logger.d("AddressBook Module", "doStart");

			if (isGetMethod()) {
				contactListData = handleGet();
			} else if (isPostMethod()) {
				contactListData = handlePost();
			} else {
				MicroServer.Logger.d("AddressBook Module",
						"It is unsupported method. " + getRequestInfo().getMethod());
				sendResponse(405, "un-supported method", headers, null);
				// Returns early so the success/500 branch below does not send a second response.
				return null; // already processed.
			}

			if (contactListData != null) {
				sendResponse(200, "", headers, contactListData);
			} else {
				sendResponse(500, "No Contacts Data", headers, null);
			}


			return null;
		} catch (Throwable t) {
			// Lets any Throwable, checked ones included, leave doStart unchanged even though
			// doStart declares no checked exceptions.
			throw AddressBookModule.<RuntimeException>rethrow(t);
		}
	}

	/**
	 * Defaults are category "all", no limit (-1), offset 0, and XML unless format is "json" in any
	 * letter case. A formatter exception is printed and leaves the result null, which doStart
	 * turns into a 500.
	 */
	public byte[] buildContactList(Map<String, String> params) {
		// default parameters
		String category = "all";

		// read request parameters
		String cat = params.get("category");
		if (cat != null)
			category = cat;

		String index = params.get("index");
		String fields = params.get("fields");
		// Integer.parseInt throws on null, so a missing parameter also gets the default.
		int limit = XmlUtils.parseIntOrDefault(params.get("limit"), -1); // negative value means there is no limit
		String format = params.get("format");
		int offset = XmlUtils.parseIntOrDefault(params.get("offset"), 0);

		// The provider shown loads every matching contact and does not use limit or offset; they
		// take effect only in the formatter's selectContacts.
		TreeMap<String, ArrayList<Contact>> contacts = new ContactsProvider(
				getContext()).groupByLetter(fields, limit, offset, category);
		if (contacts == null) {
			return null;
		}
		
		byte[] result = null;
		if (format != null && format.equalsIgnoreCase("json")) {
			JsonContactListFormatter formatter = new JsonContactListFormatter();

			formatter.setContacts(contacts);
			formatter.setIndex(index);
			formatter.setOffset(offset);
			formatter.setLimit(limit);
			formatter.setCategory(category);
			
			try {
				result = formatter.formatJson();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				XmlContactListFormatter formatter = new XmlContactListFormatter();
				formatter.setContacts(contacts);
				formatter.setIndex(index);
				formatter.setOffset(offset);
				formatter.setLimit(limit);
				formatter.setCategory(category);
				
				result = formatter.formatXml();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	// rethrows any throwable unchanged without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original object is thrown; the declared return
		// type only lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}

}
