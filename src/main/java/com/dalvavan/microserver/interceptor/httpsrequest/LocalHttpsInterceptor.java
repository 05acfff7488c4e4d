/*
 * Rewrites an HTTPS proxy target that MicroServer reports as itself to the loopback address, and
 * moves its port to a WiFi port.
 */
package com.dalvavan.microserver.interceptor.httpsrequest;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.modules.MSHTTPSProxyRequestInterceptor;

public class LocalHttpsInterceptor implements MSHTTPSProxyRequestInterceptor {

    @Override
    public HostPort doIntercept(HostPort hp) {
        MicroServer ms = MicroServer.getInstance();
        if (ms.isRequestToMe(hp.host, hp.port)) {
            hp.host = "127.0.0.1";
            // The server's HTTP port maps to the WiFi HTTP port, and any other port it answers on
            // maps to the WiFi HTTPS port.
            if (hp.port == ms.getHttpPort()) {
                hp.port = ms.getWiFiHttpPort();
            } else {
                hp.port = ms.getWiFiHttpsPort();
            }
        }
        return hp;
    }

}
