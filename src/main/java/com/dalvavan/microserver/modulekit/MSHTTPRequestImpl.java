/*
 * Presents parsed request info together with a separately read body as an MSHTTPRequest. Headers
 * and method come straight from the request info, and the body array is returned exactly as passed
 * in.
 */
package com.dalvavan.microserver.modulekit;

import com.dalvavan.microserver.HttpRequestInfo;
import com.dalvavan.microserver.http.Header;

import java.util.List;

class MSHTTPRequestImpl implements MSHTTPRequest {
	
	private HttpRequestInfo requestInfo;
	private byte[] body;

	
	MSHTTPRequestImpl(HttpRequestInfo requestInfo, byte[] body) {
		this.requestInfo = requestInfo;
		this.body = body;
	}
	
	@Override
	public List<Header> getHeaders() {
		return requestInfo.getHeaders();
	}

	@Override
	public byte[] getHttpBody() {
		return body;
	}

	@Override
	public String getMethod() {
		return requestInfo.getMethod();
	}

	@Override
	public HttpRequestInfo getRequestInfo() {
		return requestInfo;
	}


}
