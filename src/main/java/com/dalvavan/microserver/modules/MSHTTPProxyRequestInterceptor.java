package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.http.HttpRequestBase;

/**
 * Takes an HttpRequestBase and returns an HttpRequestBase, the same one or another, or throws
 * HttpException.
 */
public interface MSHTTPProxyRequestInterceptor {
	public HttpRequestBase doIntercept(HttpRequestBase request) throws HttpException;
}
