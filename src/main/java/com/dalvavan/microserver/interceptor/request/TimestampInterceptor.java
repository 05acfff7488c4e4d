package com.dalvavan.microserver.interceptor.request;

import com.dalvavan.microserver.http.HttpRequestBase;
import com.dalvavan.microserver.modules.HttpException;
import com.dalvavan.microserver.modules.MSHTTPProxyRequestInterceptor;

import java.net.URI;

/**
 * Interceptor which fails "/timestamp" requests that carry an invalid token.
 */
public class TimestampInterceptor implements MSHTTPProxyRequestInterceptor {

    @Override
    public HttpRequestBase doIntercept(HttpRequestBase request) throws HttpException {
        URI uri = request.getURI();
        if (uri.isAbsolute() && !"192.168.1.1".equals(uri.getHost())) {
            return request;
        }
        String path = uri.getPath();

        // intercepts "/timestamp" on a relative URI or on host 192.168.1.1
        if (path == null || !path.startsWith("/timestamp")) {
            return request;
        }

        String query = uri.getQuery();
        if (query == null) {
            return request;
        }

        // returns 500 when the query contains "token=invalid_token"
        if (query.indexOf("token=invalid_token") >= 0) {
            throw new HttpException(500);
        }

        return request;
    }

}
