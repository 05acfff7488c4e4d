package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.http.HttpRequestBase;
import com.dalvavan.microserver.http.StatusLine;

/**
 * Response hooks: start gets the request, status line and headers and returns a boolean. The
 * overloaded doIntercept methods each take and return a status line, header array or BytePack. end
 * takes and returns a BytePack. BytePack names a slice of a byte array by its public offset and
 * length fields.
 */
public interface MSHTTPProxyResponseInterceptor {
	public boolean start(HttpRequestBase request, StatusLine statusLine, Header[] headers);
	public StatusLine doIntercept(StatusLine statusLine);
	public Header[] doIntercept(Header[] headers);
	public BytePack doIntercept(BytePack response);	
	public BytePack end(BytePack buffer);
	
	public static class BytePack {
		public byte[] buffer;
		public int offset;
		public int length;
		
		public BytePack(byte[] b, int o, int l) {
			buffer = b; offset = o; length = l;
		}
		public BytePack() {}
	}
}
