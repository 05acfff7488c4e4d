/*
 * Redirects HTTPS proxy targets for one fixed host on port 443 to another fixed host on port 443,
 * editing the HostPort in place and returning it.
 */
package com.dalvavan.microserver.interceptor.httpsrequest;

import com.dalvavan.microserver.modules.MSHTTPSProxyRequestInterceptor;

public class TestHttpsInterceptor implements MSHTTPSProxyRequestInterceptor {
    @Override
    public HostPort doIntercept(HostPort hp) {
        if (hp.host.equals("www.vendor-site.example") && hp.port == 443) {
            hp.host = "dev-server.example";
            hp.port = 443;
        }
        return hp;
    }
}
