/*
 * Stores and reads raw byte values keyed by the request path, through the KeyValueStore instance
 * for the server's context. Each doStart fetches that store into a field, which readValue and
 * writeValue rely on, and then dispatches on the HTTP method. Missing values and failed writes
 * both answer 404 with errorBody. A KVSException answers with its own status code and message, and
 * any other exception answers 500. doStart always returns null.
 */
package com.dalvavan.microserver.modules;

import android.net.Uri;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;

/**
 * KeyValueStore with HTTP-interface; only accepts POST/GET requests. <br>
 * GET reads the value for the key, POST saves the request body under the key
 * (an empty body deletes the key). The key is the part of the path after the
 * first path segment. The key "__delete_all__" deletes all data.
 */
public class KeyValueStoreModule extends AbstractMSModuleImpl {

	static final byte[] errorBody = "error".getBytes();
	static Header[] commonHeaders = new Header[] {
			new BasicHeader("Cache-Control", "no-cache"),
			new BasicHeader("Content-Type", "application/octet-stream"),
			new BasicHeader("Access-Control-Allow-Origin", "*"),
			new BasicHeader("Access-Control-Allow-Methods", "GET,POST"),
			new BasicHeader("Access-Control-Allow-Headers", "*"),
			new BasicHeader("Access-Control-Allow-Credentials", "true"), };

	/**
	 * Set at the start of every doStart, so readValue and writeValue must run after it.
	 */
	private KeyValueStore store;

	KeyValueStoreModule() {
	}

	@Override
	protected byte[] doStart() {
		store = KeyValueStore.getInstance(MicroServer.getInstance()
				.getContext());

		try {
			if (isGetMethod()) {
				byte[] receivedBody = this.readValue();
				// A null result from getData means the key has no stored value.
				if (receivedBody != null) {
					sendResponse(200, null, commonHeaders, receivedBody);
				} else {
					sendResponse(404, null, commonHeaders, errorBody);
				}
			} else if (isPostMethod()) {
				// A false result from any store operation is reported as 404, not 500.
				if (this.writeValue()) {
					sendResponse(200, null, commonHeaders, null);
				} else {
					sendResponse(404, null, commonHeaders, errorBody);
				}
			} else {
				MicroServer.Logger
						.d("KVSModule",
								"KeyValueStore module can only accept GET/POST request");
				sendResponse(405, null, commonHeaders, errorBody);
			}
		} catch (KeyValueStore.KVSException e) {
			MicroServer.Logger.d("KVSModule",
					"KVSException: " + e.getMessage());
			sendResponse(e.getStatusCode(), null, commonHeaders, e.getMessage()
					.getBytes());
		} catch (Exception e) {
			MicroServer.Logger.w("KVSModule", e);
			sendResponse(500, null, commonHeaders, errorBody);
		}
		return null;
	}

	private byte[] readValue() throws KeyValueStore.KVSException {
		String key = parseKey();
		return store.getData(key);
	}

	private boolean writeValue() throws KeyValueStore.KVSException {
		String key = parseKey();

		// This check comes before the body is read, so any body sent with this key is ignored.
		if (key.equals("__delete_all__")) {
			return store.deleteAllData();
		} else {
			byte data[] = getWholeBody();
			// A null or zero-length body removes the key instead of storing an empty value.
			if (data == null || data.length == 0) {
				return store.deleteData(key);
			} else {
				return store.saveData(data, key);
			}
		}
	}

	private String parseKey() throws KeyValueStore.KVSException {
		String path = Uri.parse(getRequestInfo().getRequestUri()).getPath();
		String key = null;

		// Skips the first segment: for /kvs/a/b the next slash is at index 4, so the key is "a/b";
		// /kvs and /kvs/ leave the key null and give 400.
		int beginIndex = path.indexOf("/", 1);
		if (beginIndex != -1) {
			beginIndex += 1; // skip '/'
			if (beginIndex < path.length()) {
				key = path.substring(beginIndex);
			}
		}

		if (key == null) {
			throw new KeyValueStore.KVSException(400, "key is empty");
		}

		return key;
	}
}
