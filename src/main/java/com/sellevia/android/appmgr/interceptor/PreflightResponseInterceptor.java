/*
 * Rewrites CORS headers on proxied responses to OPTIONS requests, which start selects; the header
 * pass keeps any upstream Access-Control-Allow-Headers, defaults it to Authorization when absent,
 * and replaces max-age and credentials with fixed values, while status line and body pass through
 * unchanged.
 */
package com.sellevia.android.appmgr.interceptor;

import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.http.HttpRequestBase;
import com.dalvavan.microserver.http.StatusLine;
import com.dalvavan.microserver.modules.MSHTTPProxyResponseInterceptor;

import java.util.ArrayList;
import java.util.List;

public class PreflightResponseInterceptor implements MSHTTPProxyResponseInterceptor {

	@Override
	public boolean start(HttpRequestBase request, StatusLine statusLine,
			Header[] headers) {
		// The comparison is case-sensitive, so only the exact method string "OPTIONS" is
		// intercepted.
		if (request.getMethod().equals("OPTIONS")) {
			return true;
		}
		return false;
	}

	@Override
	public Header[] doIntercept(Header[] headers) {
		List<Header> converted = new ArrayList<Header>();
		boolean hasAllowHeaders = false;
		// Upstream max-age and credentials headers are dropped so the fixed ones appended below
		// are the only copies; every Allow-Headers entry is kept.
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(
					"Access-Control-Allow-Headers")) {
				// apply another allow headers.
				converted.add(header);
				hasAllowHeaders = true;
			} else if (!header.getName().equalsIgnoreCase(
					"Access-Control-Max-Age")
					&& !header.getName().equalsIgnoreCase(
							"Access-Control-Allow-Credentials")) {
				converted.add(header);
			}
		}
		if (!hasAllowHeaders) {
			converted.add(new BasicHeader("Access-Control-Allow-Headers",
					"Authorization"));
		}
		// 86400 seconds lets a browser cache the preflight result for one day.
		converted.add(new BasicHeader("Access-Control-Max-Age", "86400"));
		converted.add(new BasicHeader("Access-Control-Allow-Credentials",
				"true"));
		return converted.toArray(new Header[converted.size()]);
	}

	@Override
	public StatusLine doIntercept(StatusLine statusLine) {
		return statusLine;
	}

	@Override
	public BytePack doIntercept(BytePack bytepack) {
		return bytepack;
	}

	@Override
	public BytePack end(BytePack bytepack) {
		return bytepack;
	}

}
