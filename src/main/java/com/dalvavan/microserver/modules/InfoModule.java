/*
 * Answers small queries about the device and server, plus one read/write flag, routed by the path
 * segments that follow the service key. doStart splits the path, drops the empty leading segment
 * and the service key, and passes the rest to dispatch; dispatch and each sub-handler remove one
 * segment per level from the shared list and delegate to the next level. A handler returns the
 * body string, returns null for an unknown or incomplete path (sent as 404), or throws
 * HttpException for a wrong method or bad input. The paths served are version, wifi, wifi/addr,
 * wifi/port/http, wifi/port/https, system/os, system/os/version, system/model and
 * http/activeclose, and every response carries no-cache and CORS headers.
 */
package com.dalvavan.microserver.modules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

class InfoModule extends AbstractMSModuleImpl {
    /**
     * Sent with every response of this module, success or error.
     */
    static Header[] responseHeaders = {
        new BasicHeader("Cache-Control", "no-cache"),
        new BasicHeader("Access-Control-Allow-Origin", "*"),
        new BasicHeader("Access-Control-Allow-Methods", "GET, POST"),
        new BasicHeader("Access-Control-Allow-Headers", "*"),
        new BasicHeader("Access-Control-Allow-Credentials", "true")
    };
    /**
     * For "/info/system/os/version" the split gives ["", "info", "system", "os", "version"]; two
     * removals leave ["system", "os", "version"], and dispatch reaches handleOsVersion, which
     * returns the SDK level.
     */
    @Override
    protected byte[] doStart() {
        MicroServer.Logger.d("InfoModule", "start InfoModule");

        if ( this.isGetMethod() || this.isPostMethod() ) {
            Uri uri = Uri.parse(getRequestInfo().getRequestUri());
            List<String> path = new LinkedList<String>();
            // String.split drops trailing empty strings, so "/info/version/" is routed the same as
            // "/info/version".
            path.addAll(Arrays.asList(uri.getPath().split("/")));
            // Remove leading slash ("").
            path.remove(0);
            // Remove service key.
            path.remove(0);
            try {
                String ret = dispatch(path);
                if ( ret != null ) {
                    sendResponse(HttpURLConnection.HTTP_OK, null, responseHeaders, ret.getBytes());
                } else {
                    sendResponse(HttpURLConnection.HTTP_NOT_FOUND, null, responseHeaders, null);
                }
            } catch (HttpException e) {
                MicroServer.Logger.w("InfoModule", e);
                sendResponse(e.getStatusCode(), null, responseHeaders, e.getMessage().getBytes());
            }
        } else {
            MicroServer.Logger.d("InfoModule", "Invalid method");
            sendResponse(HttpURLConnection.HTTP_BAD_METHOD, null, responseHeaders,
                    "Version module can accept only GET and POST request".getBytes());
        }
        return null;
    }

    /**
     * The list is changed in place, so each handler sees only the segments after the one just
     * consumed.
     */
    private String dispatch(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            return null;
        }
        String item = path.remove(0);
        if (item.equals("version")) {
            return handleVersion(path);
        } else if (item.equals("wifi")) {
            return handleWifi(path);
        } else if (item.equals("system")) {
            return handleSystem(path);
        } else if (item.equals("http")) {
            return handleHttp(path);
        }

        return null;
    }

    /**
     * Only "http/activeclose" is served under this branch; anything else returns null and becomes
     * 404.
     */
    private String handleHttp(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            return null;
        }
        String item = path.remove(0);
        if (item.equals("activeclose")) {
            return handleActiveClose(path);
        }
        return null;
    }

    /**
     * GET reports the flag as "1" or "0"; POST sets it from a body that must parse as the integer
     * 1 or 0 and returns an empty 200 body; the flag is static in AbstractMSModuleImpl, so the
     * change is shared beyond this module.
     */
    private String handleActiveClose(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            if ( this.isGetMethod() ) {
                return AbstractMSModuleImpl.isActiveClose() ? "1" : "0";
            } else if ( this.isPostMethod() ) {
                String content = new String(getWholeBody());
                try {
                    // Integer.parseInt accepts "01" as 1 but rejects " 1" or "1\n", which then
                    // become 400 through the NumberFormatException catch.
                    int val = Integer.parseInt(content);
                    if ( val == 1 ) {
                        AbstractMSModuleImpl.setActiveClose(true);
                    } else if ( val == 0 ) {
                        AbstractMSModuleImpl.setActiveClose(false);
                    } else {
                        // This HttpException is not a NumberFormatException, so it passes the
                        // catch below and keeps its 400 status.
                        throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST);
                    }
                } catch ( NumberFormatException e ) {
                    throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST);
                }
                
                return "";
            } else {
                throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
            }
        }

        return null;
    }

    private String handleSystem(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            return null;
        }
        String item = path.remove(0);
        if (item.equals("os")) {
            return handleOs(path);
        } else if (item.equals("model")) {
            return handleModel(path);
        }
        return null;
    }

    /**
     * Returns Build.MODEL for GET only; any deeper segment gives 404.
     */
    private String handleModel(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            if (!isGetMethod()) {
                throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
            }
            return Build.MODEL;
        }
        return null;
    }
    
    /**
     * Joins the non-loopback IPv4 addresses of all interfaces with commas, so two such addresses A
     * and B give "A,B"; no interfaces or a SocketException give an empty string.
     */
    private String getLocalAddresses() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            StringBuilder addrs = new StringBuilder();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                Enumeration<InetAddress> inetAddrs = intf.getInetAddresses();
                while (inetAddrs.hasMoreElements()) {
                    InetAddress inetAddr = inetAddrs.nextElement();
                    // ignore loopback addresses
                    if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                        String host = inetAddr.getHostAddress();
                        if (addrs.length() != 0) {
                            addrs.append(",");
                        }
                        addrs.append(host);
                    }
                }
            }
            return addrs.toString();
        } catch (SocketException e) {
            MicroServer.Logger.w("InfoModule", e);
        };
        return "";
    }
    /**
     * With no further segment this reports whether the active network uses Wi-Fi as "1" or "0"
     * and, unlike the other leaves, accepts POST too; "addr" and "port" descend further.
     */
    private String handleWifi(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            Context context = MicroServer.getInstance().getContext();

            // Check permission
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // Reading network state needs ACCESS_NETWORK_STATE; without it the request fails with
            // 503 and "permission denied".
            if (pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, packageName)
                    == PackageManager.PERMISSION_DENIED
                    ) {
                // Permission denied.
                throw new HttpException(HttpURLConnection.HTTP_UNAVAILABLE, "permission denied");
            }

            // ConnectivityManager to get network state
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // API 23 and later ask the active Network for its transports; older versions fall back
            // to NetworkInfo types.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                // Use NetworkCapability for Android 6.0 and later.
                Network network = connMgr.getActiveNetwork();
                if ( network == null ) {
                    // No connected network.
                    return "0";
                }
                NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
                if ( capabilities == null ) {
                    // The network is unknown.
                    return "0";
                } else {
                    // Only the Wi-Fi transport counts, so a network that lacks it reports "0".
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "1" : "0";
                }
            } else {
                // Use NetworkInfo for Android 5.x or earlier.
                NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
                if ( netInfo == null ) {
                    // No connected network.
                    return "0";
                }
    
                if ( ! netInfo.isConnected() ) {
                    return "0";
                } else {
                    return ( netInfo.getType() == ConnectivityManager.TYPE_WIFI ) ? "1" : "0";
                }
            }
        } else {
            // Any segment other than "addr" or "port" falls through to null and becomes 404.
            String item = path.remove(0);
            if (item.equals("addr")) {
                return handleAddress(path);
            } else if (item.equals("port")) {
                return handlePort(path);
            }
        }
        return null;
    }

    private String handleAddress(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            if (isGetMethod()) {
                return getLocalAddresses();
            } else {
                throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
            }
        }
        return null;
    }

    /**
     * "port" alone is incomplete and returns null; it must be followed by "http" or "https".
     */
    private String handlePort(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            return null;
        }
        String item = path.remove(0);
        if (item.equals("http")) {
            return handleHttpPort(path);
        } else if (item.equals("https")) {
            return handleHttpsPort(path);
        }
        return null;
    }

    /**
     * GET returns the server's Wi-Fi HTTPS port in decimal.
     */
    private String handleHttpsPort(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            if (isGetMethod()) {
                return Integer.toString(MicroServer.getInstance().getWiFiHttpsPort());
            } else {
                throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
            }
        }
        return null;
    }

    /**
     * GET returns the server's Wi-Fi HTTP port in decimal.
     */
    private String handleHttpPort(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            if (isGetMethod()) {
                return Integer.toString(MicroServer.getInstance().getWiFiHttpPort());
            } else {
                throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
            }
        }
        return null;
    }

    /**
     * "os" alone returns the fixed text "Android" for GET; "os/version" descends to the SDK level.
     */
    private String handleOs(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            if (isGetMethod()) {
                return "Android";
            } else {
                throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
            }
        }
        String item = path.remove(0);
        if (item.equals("version")) {
            return handleOsVersion(path);
        }
        return null;
    }

    /**
     * The version is reported as Build.VERSION.SDK_INT, the API level, not the release name.
     */
    private String handleOsVersion(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            if (isGetMethod()) {
                return Integer.toString(Build.VERSION.SDK_INT);
            } else {
                throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
            }
        }
        return null;
    }

    /**
     * GET returns the server version string that MicroServer reports; other methods get 405.
     */
    private String handleVersion(List<String> path) throws HttpException {
        if (path.isEmpty()) {
            if (isGetMethod()) {
                return MicroServer.getInstance().getVersion();
            } else {
                throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
            }
        }
        return null;
    }
}
