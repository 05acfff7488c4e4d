package com.dalvavan.microserver.modulekit;

import com.dalvavan.microserver.HttpRequestInfo;
import com.dalvavan.microserver.http.Header;

import java.util.List;

public interface MSHTTPRequest {

	/**
	 * @return the request headers
	 */
	public List<Header> getHeaders();

	/**
	 * @return the whole request body, empty when there is none
	 */
	public byte[] getHttpBody();

	/**
	 * @return the request method, e.g. "GET"
	 */
	public String getMethod();

	/**
	 * @return the request line and headers
	 */
	public HttpRequestInfo getRequestInfo();

}
