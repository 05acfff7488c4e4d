/*
 * Proxies HTTP requests to the URL given in the "url" query parameter, checked against a pattern
 * list loaded from a private file, and keeps successful POST responses in a private cache
 * directory. doStart matches the request path against the route patterns in insertion order and
 * hands off to handleProxy, handleCachedFile or handleWhitelist; any HttpException they throw
 * becomes an error response carrying the CORS headers. A POST to proxy stores the upstream body
 * under a SHA-256 hex name and returns only that name, which a later GET or DELETE on proxy/<name>
 * uses. The static initializer builds the routes, resolves the cache directory, loads the
 * whitelist once per class load and registers a listener that empties the cache on connection
 * event type 2.
 */
package com.dalvavan.microserver.modules;

import android.content.Context;

import com.dalvavan.microserver.AbstractMSModuleImpl;
import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.MicroServerSPPConnectionListener;
import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;
import com.dalvavan.microserver.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ImageProxyModule extends AbstractMSModuleImpl {
    /**
     * LinkedHashMap keeps insertion order, so doStart tries these patterns in the order they are
     * put below and the first one that matches wins.
     */
    private static final LinkedHashMap<Pattern, RouteHandler> routes =
            new LinkedHashMap<Pattern, ImageProxyModule.RouteHandler>();
    /**
     * One shared instance, so a whitelist update from any request changes the check for every
     * later proxy request.
     */
    private static final UrlWhitelist whitelist = UrlWhitelist.getInstance();
    /**
     * Cached response bodies live here as flat files named by their hex digest.
     */
    static final File cacheDir;
    /**
     * Attached to every response this module sends, including error responses built in doStart.
     */
    static Header[] corsHeaders = {
        new BasicHeader("Access-Control-Allow-Origin", "*"),
        new BasicHeader("Access-Control-Allow-Credentials", "true")
    };

    static {
        // Initialize routes
        routes.put(Pattern.compile("^/\\S+/proxy$"), new RouteHandler() {
            @Override
            public void handle(ImageProxyModule module, Matcher matcher) throws HttpException {
                module.handleProxy();
            }
        });
        // No end anchor: "/s/proxy/abc" and "/s/proxy/abc/x" both capture "abc", since capture
        // stops at the first non-hex character and the rest of the path is ignored.
        routes.put(Pattern.compile("^/\\S+/proxy/([0-9a-f]*)"), new RouteHandler() {
            @Override
            public void handle(ImageProxyModule module, Matcher matcher)
                    throws HttpException {
                module.handleCachedFile(matcher.group(1));
            }
        });
        routes.put(Pattern.compile("^/\\S+/whitelist$"), new RouteHandler() {
            @Override
            public void handle(ImageProxyModule module, Matcher matcher) throws HttpException {
                module.handleWhitelist();
            }
        });

        // getDir creates the directory when it is missing, so the cache directory exists before
        // any request writes to it.
        cacheDir = MicroServer.getInstance().getContext().getDir("imageproxy_dat", Context.MODE_PRIVATE);

        // Load whitelist file
        whitelist.reload();

        // Clear the cache on connection event 2
        MicroServer.getInstance().registerSPPConnectionNotify(new MicroServerSPPConnectionListener() {
            @Override
            public void onConnectionEvent(int type) {
                if ( type == 2 ) {
                    clearCache();
                }
            }
        });
    }

    /**
     * Deletes entries one level deep; that is enough because only flat digest-named files are ever
     * written here.
     */
    private static void clearCache() {
        for (File file : cacheDir.listFiles()) {
            file.delete();
        }
    }

    /**
     * GET and POST forward the request upstream, DELETE empties the whole cache, and any other
     * method is rejected with 405.
     */
    private void handleProxy() throws HttpException {
        if (isGetMethod() || isPostMethod()) {
            String url = getRequestUri().getQueryParameter("url");
            if (url == null) {
                throw new HttpException(400, "no url parameter");
            }
            try {
                // The query value is decoded once more, so a URL that was percent-encoded twice by
                // the client arrives in plain form; if decoding fails the raw value is kept.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e3) {
                MicroServer.Logger.w("ImageProxyModule", e3);
            }
            // The check runs on the decoded URL, the same string that is then opened.
            if (!whitelist.isAllowed(url)) {
                throw new HttpException(403);
            }
            // The body is read up front because it is needed both for forwarding and for the cache
            // digest.
            byte[] content = getWholeBody();

            HttpURLConnection con = null;
            ResponseState responseState = ResponseState.INIT;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                // Every incoming header is copied unchanged onto the upstream request before the
                // method is set.
                for (Header h: getRequestInfo().getHeaders()) {
                    con.setRequestProperty(h.getName(), h.getValue());
                }
                con.setRequestMethod(getRequestInfo().getMethod());
                if (isPostMethod()) {
                    con.setDoOutput(true);
                    // The length is known in advance, so the body is streamed with a fixed
                    // Content-Length instead of being buffered.
                    con.setFixedLengthStreamingMode(content.length);
                    con.getOutputStream().write(content);
                    con.getOutputStream().close();
                }
                // Only a POST answered with 200 is cached; the client receives the digest text
                // instead of the body and must fetch it through proxy/<digest>.
                if (isPostMethod() && con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // cache the response content
                    String digest = sha256Hex(url, content);
                    File output = new File(cacheDir, digest);
                    OutputStream out = new FileOutputStream(output);
                    Utils.copy(con.getInputStream(), out);
                    out.close();
                    sendResponse(HttpURLConnection.HTTP_OK, null, corsHeaders, digest.getBytes());
                    responseState = ResponseState.FINISH;
                } else {
                    List<Header> responseHeaders = new ArrayList<Header>();
                    for (Entry<String, List<String>> entry: con.getHeaderFields().entrySet()) {
                        // The null key holds the status line in HttpURLConnection's header map,
                        // and X-Android* headers come from Android's HTTP stack, so neither is
                        // forwarded.
                        if (entry.getKey() != null && !entry.getKey().startsWith("X-Android")) {
                            for (String val: entry.getValue()) {
                                if (entry.getKey().equalsIgnoreCase("Content-Encoding")) {
                                    // The upstream Content-Encoding header is forwarded as is, and
                                    // enableGzipEncoding is switched on whenever that header is
                                    // present, whatever its value.
                                    enableGzipEncoding();
                                }
                                responseHeaders.add(new BasicHeader(entry.getKey(), val));
                            }
                        }
                    }

                    // Once headers are started the status can no longer change, so responseState
                    // tells the catch blocks whether an error status can still be sent.
                    startResponse(con.getResponseCode(), responseHeaders);
                    responseState = ResponseState.RESPONDING;
                    InputStream in = null;
                    // getInputStream throws for error statuses; the body is then read from
                    // getErrorStream, which may be null, leaving an empty body.
                    try {
                        in = con.getInputStream();
                    } catch (IOException e) {
                        in = con.getErrorStream();
                    }
                    byte[] buf = new byte[4096];
                    int len;
                    while (in != null && (len = in.read(buf)) > 0) {
                        writeResponseData(buf, 0, len);
                    }
                    closeResponse();
                    responseState = ResponseState.FINISH;
                }
            } catch (MalformedURLException e) {
                MicroServer.Logger.d("ImageProxyModule", "MalformedURLException. url=" + url);
                // INIT means nothing was sent yet, so the failure becomes a 400 through doStart;
                // RESPONDING only closes the partial response; FINISH needs nothing.
                if (responseState == ResponseState.INIT) {
                    throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST, "Malformed URL. " + url);
                } else if (responseState == ResponseState.RESPONDING) {
                    closeResponse();
                }
            } catch (IOException e) {
                MicroServer.Logger.d("ImageProxyModule", "IOException. url=" + url);
                if (responseState == ResponseState.INIT) {
                    throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST, "Failed to connect. " + url);
                } else if (responseState == ResponseState.RESPONDING) {
                    closeResponse();
                }
            } finally {
                // Runs on every path, including when a catch block rethrows as HttpException.
                Utils.close(con);
            }
        } else if (isDeleteMethod()) {
            clearCache();
            sendResponse(HttpURLConnection.HTTP_OK, null, corsHeaders, null);
        } else {
            throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
        }
    }

    /**
     * POST without type=url treats the body as the whitelist text; POST with type=url treats the
     * body as a URL and downloads the whitelist from it; DELETE drops both the file and the loaded
     * patterns.
     */
    private void handleWhitelist() throws HttpException {
        String type;
        if (isPostMethod()) {
            if ((type = getRequestUri().getQueryParameter("type")) == null || !type.equals("url")) {
                // Decoded with the platform default charset.
                String content = new String(getWholeBody());
                try {
                    whitelist.saveText(content);
                } catch (IOException e) {
                    MicroServer.Logger.w("ImageProxyModule", e);
                    throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST);
                }
            } else {
                String url = new String(getWholeBody());
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = con.getInputStream();
                    whitelist.saveStream(in);
                } catch (MalformedURLException e1) {
                    MicroServer.Logger.d("ImageProxyModule", "MalformedURLException. url=" + url);
                    throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST);
                } catch (IOException e1) {
                    MicroServer.Logger.w("ImageProxyModule", e1);
                    throw new HttpException(HttpURLConnection.HTTP_BAD_REQUEST);
                }
            }
            sendResponse(HttpURLConnection.HTTP_OK, null, corsHeaders, null);
        } else if (isDeleteMethod()) {
            whitelist.deleteWhitelist();
            sendResponse(HttpURLConnection.HTTP_OK, null, corsHeaders, null);
        } else {
            throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
        }
    }

    /**
     * The first route whose find() succeeds handles the request and the method always returns
     * null; a path matching no route gets a 400 with an empty body.
     */
    @Override
    protected byte[] doStart() {
        MicroServer.Logger.d("ImageProxyModule", "ImageProxy started");
        String path = getRequestUri().getPath();
        try {
            for (Pattern route: routes.keySet()) {
                Matcher matcher = route.matcher(path);
                if (matcher.find()) {
                    routes.get(route).handle(this, matcher);
                    return null;
                }
            }
        } catch (HttpException e) {
            String message = e.getMessage();
            // An HttpException without a message yields an empty body with its status code.
            sendResponse(e.getStatusCode(), null, corsHeaders, message == null ? null : message.getBytes());
            return null;
        }
        sendResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, corsHeaders, null);
        return null;
    }

    /**
     * Holds one regex per whitelist line, built with Utils.convertToRegex and anchored at both
     * ends; all mutators are synchronized and each ends with the pattern list matching the file on
     * disk.
     */
    static class UrlWhitelist {
        private static UrlWhitelist INSTANCE = new UrlWhitelist();
        private List<Pattern> patterns = new ArrayList<Pattern>();
        private UrlWhitelist() {}
        private static UrlWhitelist getInstance() {
            return INSTANCE;
        }
        /**
         * The file is overwritten and reloaded at once, so the new patterns apply to the next
         * proxy request.
         */
        synchronized void saveText(String text) throws IOException {
            MicroServer.Logger.d("ImageProxyModule","update(String)");
            Context context = MicroServer.getInstance().getContext();
            OutputStreamWriter out = null;
            try {
                out = new OutputStreamWriter(context.openFileOutput("imageproxy_whitelist", Context.MODE_PRIVATE));
                out.write(text);
            } finally {
                Utils.closeQuietly(out);
            }
            reload();
        }
        /**
         * A missing file leaves the list empty, which isAllowed treats as allowing everything; a
         * read error also clears the list, so a half-read list is never kept.
         */
        synchronized void reload() {
            MicroServer.Logger.d("ImageProxyModule", "load()");
            patterns.clear();

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(MicroServer.getInstance().getContext().openFileInput("imageproxy_whitelist")));
                for (String line = null; ( line = reader.readLine() ) != null; ) {
                    // Anchoring makes each line match the whole URL even though isAllowed uses
                    // find().
                    line = "^" + Utils.convertToRegex(line) + "$";
                    patterns.add(Pattern.compile(line));
                }
            } catch (FileNotFoundException e) {
                // ignored.
            } catch (IOException e) {
                MicroServer.Logger.w("ImageProxyModule", e);
                patterns.clear();
            } finally {
                Utils.closeQuietly(reader);
            }
        }
        /**
         * The download goes to a temp file first and is renamed into place only after the copy
         * ends; an IOException during the copy leaves the current whitelist file untouched.
         */
        synchronized void saveStream(InputStream inputstream) throws IOException {
            MicroServer.Logger.d("ImageProxyModule","update(InputStream)");
            Context context = MicroServer.getInstance().getContext();
            FileOutputStream out = null;
            File tmpFile = null;
            try {
                tmpFile = File.createTempFile("_tmp", ".dat", context.getCacheDir());
                OutputStream outputstream = out = new FileOutputStream(tmpFile);
                Utils.copy(inputstream, outputstream);
            } finally {
                Utils.closeQuietly(out);
            }
            tmpFile.renameTo(new File(context.getFilesDir(), "imageproxy_whitelist"));
            reload();
        }
        synchronized void deleteWhitelist() {
            MicroServer.Logger.d("ImageProxyModule", "delete");
            Context context = MicroServer.getInstance().getContext();
            new File(context.getFilesDir(), "imageproxy_whitelist").delete();
            patterns.clear();
        }
        /**
         * An empty list means no restriction, so every URL passes until a whitelist has been
         * loaded.
         */
        boolean isAllowed(String url) {
            if (patterns.isEmpty()) {
                return true;
            }

            for (Pattern p : patterns) {
                if (p.matcher(url).find()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Gives 64 lowercase hex characters from the URL bytes (platform default charset) followed by
     * the body; an empty string comes back if SHA-256 is unavailable.
     */
    private static String sha256Hex(String url, byte[] content) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(url.getBytes());
            md.update(content);
            byte[] bytes = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Integer.toHexString drops the leading zero, so byte 0x0a would give "a";
                // prepending '0' keeps exactly two digits per byte, giving "0a".
                if ((bytes[i] & 0xff) < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(bytes[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            MicroServer.Logger.w("ImageProxyModule", e);
        }
        return "";
    }

    /**
     * GET streams the stored file as a 200 response and DELETE removes that one file; both answer
     * 404 when no file has that name.
     */
    private void handleCachedFile(String digest) throws HttpException {
        if (isGetMethod()) {
            File input = new File(cacheDir, digest);
            if (!input.exists()) {
                throw new HttpException(HttpURLConnection.HTTP_NOT_FOUND);
            }
            // Headers go out before the file is read, so a read failure only ends the body early
            // and the 200 status stands.
            startResponse(HttpURLConnection.HTTP_OK, corsHeaders);
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(input);
                byte[] buf = new byte[4096];
                int len;
                while ((len = fin.read(buf)) > 0) {
                    writeResponseData(buf, 0, len);
                }
            } catch (FileNotFoundException e) {
                MicroServer.Logger.w("ImageProxyModule", e);
            } catch (IOException e) {
                MicroServer.Logger.w("ImageProxyModule", e);
            } finally {
                Utils.closeQuietly(fin);
            }
            closeResponse();
        } else if (isDeleteMethod()) {
            File input = new File(cacheDir, digest);
            if (!input.exists()) {
                throw new HttpException(HttpURLConnection.HTTP_NOT_FOUND);
            }
            input.delete();
            sendResponse(HttpURLConnection.HTTP_OK, null, corsHeaders, null);
        } else {
            throw new HttpException(HttpURLConnection.HTTP_BAD_METHOD);
        }
    }

    /**
     * Called with the matcher from doStart, so a handler can read the capture groups of its route.
     */
    interface RouteHandler {
        public void handle(ImageProxyModule module, Matcher matcher) throws HttpException;
    }

    /**
     * Tracks how far handleProxy has got: INIT before any header is sent, RESPONDING while
     * streaming, FINISH once the response is closed.
     */
    enum ResponseState {
        INIT, RESPONDING, FINISH
    }
}
