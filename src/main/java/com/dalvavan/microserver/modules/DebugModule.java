/*
 * Serves a set of diagnostic HTTP endpoints chosen by request path. doStart tests the path against
 * each pattern in the static routes map, in insertion order. The first matching pattern's
 * RouteHandler calls one private method on this module instance. Each of those methods checks the
 * HTTP method first and throws HttpException(405) on a mismatch, which doStart turns into a
 * response carrying the exception's status and message. Paths that match no pattern get 404, and
 * every response carries debugHeaders.
 */
package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class DebugModule extends AbstractMSModuleImpl {

	static Header[] debugHeaders = new Header[] {
		new BasicHeader("Cache-Control", "no-cache"),
		new BasicHeader("Access-Control-Allow-Origin", "*"),
		new BasicHeader("Access-Control-Allow-Credentials", "true") };

	/**
	 * A LinkedHashMap keeps the patterns in the order they are put below, so doStart tries them in
	 * that order and the first match wins.
	 */
	private final static LinkedHashMap<Pattern, RouteHandler> routes =
			new LinkedHashMap<Pattern, RouteHandler>();

	static {
		// Matches a path of one segment, such as /debug or /debug/; \w+ accepts any word
		// characters, so the segment's name is not checked.
		routes.put(Pattern.compile("^/\\w+/?$"), new RouteHandler() {
			@Override
			public void handle(DebugModule m, Matcher matcher)
					throws HttpException
			{
				m.respondEmpty();
			}
		});
		routes.put(Pattern.compile("^/\\w+/get$"), new RouteHandler() {
			@Override
			public void handle(DebugModule m, Matcher matcher)
					throws HttpException
			{
				m.respondGet();
			}
		});
		routes.put(Pattern.compile("^/\\w+/post$"), new RouteHandler() {
			@Override
			public void handle(DebugModule m, Matcher matcher)
					throws HttpException
			{
				m.echoBody();
			}
		});
		routes.put(Pattern.compile("^/\\w+/postnoreply$"), new RouteHandler() {
			@Override
			public void handle(DebugModule m, Matcher matcher)
					throws HttpException
			{
				m.echoLength();
			}
		});
		// This pattern has no end anchor, so any path starting with /x/bytes matches; group 2 is
		// null for /x/bytes and "5000" for /x/bytes/5000.
		routes.put(Pattern.compile("^/\\w+/bytes(/(.*))?"),
				new RouteHandler()
		{
			@Override
			public void handle(DebugModule m, Matcher matcher)
					throws HttpException
			{
				m.streamBytes(matcher.group(2));
			}
		});
		routes.put(Pattern.compile("^/\\w+/headers$"), new RouteHandler() {
			@Override
			public void handle(DebugModule m, Matcher matcher)
					throws HttpException
			{
				m.echoHeaders();
			}
		});
	}

	private void respondGet() throws HttpException {
		// respondGet and respondEmpty behave the same: a GET gets 200 with no body.
		if (!isGetMethod()) {
			throw new HttpException(405);
		}
		sendResponse(200, null, debugHeaders, null);
	}

	private void echoHeaders() throws HttpException {
		if (!isGetMethod()) {
			throw new HttpException(405);
		}

		try {
			JSONObject root = new JSONObject();
			List<Header> headers = getRequestInfo().getHeaders();
			JSONObject headersObj = new JSONObject();
			// Header names become JSON keys, and JSONObject.put replaces an existing key, so for a
			// repeated header only the last value is kept.
			for (Header h : headers) {
				headersObj.put(h.getName(), h.getValue());
			}
			root.put("headers", headersObj);
			// toString(2) pretty-prints the object with an indent of two spaces.
			sendResponse(200, null, debugHeaders,
					root.toString(2).getBytes());
		}
		catch (JSONException e) {
			MicroServer.Logger.w("DebugModule", e);
			throw new HttpException(500);
		}
	}

	private void echoBody() throws HttpException {
		if (!isPostMethod()) {
			throw new HttpException(405);
		}

		byte[] body = getWholeBody();
		sendResponse(200, null, debugHeaders, body);
	}

	/**
	 * Replies with the body's byte count in decimal text, so a 3-byte body gives the body "3".
	 */
	private void echoLength() throws HttpException {
		if (!isPostMethod()) {
			throw new HttpException(405);
		}

		final int length = getWholeBody().length;
		String lengthStr = Integer.toString(length);
		sendResponse(200, null, debugHeaders, lengthStr.getBytes());
	}

	private void respondEmpty() throws HttpException {
		if (!isGetMethod()) {
			throw new HttpException(405);
		}

		sendResponse(200, null, debugHeaders, null);
	}

	@Override
	protected byte[] doStart() {
		MicroServer.Logger.d("DebugModule", "Debug module started");

		String path = getRequestUri().getPath();

		try {
			// Iteration follows the map's insertion order, and find with the ^ anchor only matches
			// at the start of the path.
			for (Pattern re: routes.keySet()) {
				Matcher m = re.matcher(path);
				if (m.find()) {
					routes.get(re).handle(this, m);
					return null;
				}
			}
		}
		catch (HttpException e) {
			// The message may be null, and in that case the error response is sent with no body.
			String message = e.getMessage();
			sendResponse(e.getStatusCode(), null, debugHeaders,
					(message == null ? null : message.getBytes()));
			return null;
		}

		// Reached only when no pattern matched the path.
		sendResponse(404, null, debugHeaders, null);
		return null;
	}

	private void streamBytes(String nStr) throws HttpException {
		if (!isGetMethod()) {
			throw new HttpException(405);
		}

		// Defaults to 1024 when there is no count, when the count does not parse (including values
		// too large for an int), or when it is negative; a count of 0 sends headers only.
		int n = 1024;
		if (nStr != null) {
			try {
				n = Integer.parseInt(nStr);
			}
			catch (NumberFormatException e) {
				MicroServer.Logger.d("DebugModule", e.getMessage());
			}
		}
		if (n < 0) {
			n = 1024;
		}
		// A zero-filled buffer is written in chunks of at most 1024 bytes, so n=2500 writes 1024,
		// 1024 and then 452 bytes; the loop stops early if the request is canceled.
		byte[] buf = new byte[1024];
		// Streaming needs this order: startResponse first, then writeResponseData for each chunk,
		// then closeResponse.
		startResponse(200, Arrays.asList(debugHeaders));
		while (n > 0 && !isCanceled()) {
			int nToWrite = n;
			if (nToWrite > buf.length) {
				nToWrite = buf.length;
			}
			writeResponseData(buf, 0, nToWrite);
			n -= nToWrite;
		}
		closeResponse();
	}

	interface RouteHandler {
		public void handle(DebugModule m, Matcher matcher) throws HttpException;
	}
}
