/*
 * Serves files packaged under the app's "docroot" asset folder in answer to GET requests, and
 * answers other methods with 405. The first path segment of the request is dropped, and a path
 * ending in "/" is served as that folder's index.html. Text and JSON types turn on gzip before the
 * status line goes out. The body is streamed in 64 KB chunks until end of file or until cancel()
 * sets the shared cancelled flag. headerSent tells the error handler whether a 404 can still be
 * sent or the connection must be cut.
 */
package com.dalvavan.microserver.modules;

import android.content.res.AssetManager;
import android.net.Uri;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class LocalAssetModule extends AbstractMSModuleImpl {

	/**
	 * Shared by every response of this module, so it must never be written to; serveAsset copies
	 * it before adding Content-Type.
	 */
	static Header[] corsHeaders = new Header[] {
		new BasicHeader("Access-Control-Allow-Origin", "*"),
		new BasicHeader("Access-Control-Allow-Methods", "GET"),
		new BasicHeader("Access-Control-Allow-Headers", "*"),
		new BasicHeader("Access-Control-Allow-Credentials", "true")
	};

	/**
	 * Compared against the guessed type by exact string, so only these four bare types get gzip.
	 */
	static final Set<String> compressibleMimeTypes = new HashSet<String>();

	private boolean headerSent = false;
	private boolean cancelled = false;
	
	static {
		compressibleMimeTypes.add("text/html");
		compressibleMimeTypes.add("text/plain");
		compressibleMimeTypes.add("text/xml");
		compressibleMimeTypes.add("application/json");
	}

	private void serveAsset() throws IOException, CancelException {
		String uri = getRequestInfo().getRequestUri();
		Uri u = Uri.parse(uri);
		String path = u.getPath();
		int assetPathStart = path.indexOf("/", 1);
		// Example: "/assets/css/a.css" finds the second slash at 7, giving "/css/a.css"; "/assets"
		// has no second slash and gives "".
		String assetPath = (assetPathStart == -1 || assetPathStart >= path.length() ? "" : path.substring(assetPathStart));
		
		AssetManager assetManager = MicroServer.getInstance().getContext().getResources().getAssets();
		InputStream is = null;
		
		try {
			if (assetPath.endsWith("/")) {
				is = assetManager.open("docroot" + assetPath + "index.html");
			} else {
				is = assetManager.open("docroot" + assetPath);
			}
			
			// A folder request is typed by "index.html", the file actually opened for it.
			String contentType = URLConnection.guessContentTypeFromName(assetPath.endsWith("/") ? "index.html" : assetPath);
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			
			if (compressibleMimeTypes.contains(contentType)) {
				enableGzipEncoding();
			}
			
			// One extra slot at the end receives the Content-Type header.
			Header[] headers = Arrays.copyOf(corsHeaders, corsHeaders.length + 1);
			headers[corsHeaders.length] = new BasicHeader("Content-Type", contentType);
			startResponse(200, headers);
			// From here on the status is committed, so a later IOException can no longer become a
			// 404.
			headerSent = true;

			byte[] buf = new byte[64 * 1024];
			// cancelled is read before each chunk, so a cancel stops the copy after at most one
			// more write.
			while (!cancelled) {
				int n = is.read(buf);
				if (n < 0) {
					break;
				}
				writeResponseData(buf, 0, n);
			}
			closeResponse();
		} finally {
			Utils.closeQuietly(is);
		}
	}
	
	@Override
	public void cancel() {
		super.cancel();
		this.cancelled = true;
	}

	@Override
	protected byte[] doStart() {
		
		if (isGetMethod()) {
			try {
				// Reset for every request, because the handler below depends on it.
				headerSent = false;
				serveAsset();
			} catch (IOException e) {
				
				// Once headers are out, a read failure cannot change the status, so the client
				// connection is closed early instead of finishing a truncated body normally.
				if (headerSent) {
					closeUaConnectionNow();
				} else {
					sendResponse(404);
				}

			} catch (CancelException e) {
				// the request was cancelled; nothing more to send
			}
		} else {
			MicroServer.Logger.d("LocalAssetModule", "LocalAsset module can only accept GET request");
			sendResponse(405, "LocalAsset module can only accept GET request", corsHeaders, null);
		}
		
		return null;
	}
}
