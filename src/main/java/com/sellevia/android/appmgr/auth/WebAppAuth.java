package com.sellevia.android.appmgr.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvavan.microserver.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the list of web apps (XML: APP_INFO with APP_ID and ITEM_INFO) a program may use, from
 * the portal at the URL of the setting URL_SETTING (a system property); the program's pid goes
 * with it as the query parameter "pid". Without the setting nothing is downloaded.
 */
public class WebAppAuth {

    private static final String TAG = "WebAppAuth";

    /** The setting that gives the web-app list's URL. */
    public static final String URL_SETTING = "portal.webapplist.url";

    public WebAppAuth(Context context) {
    }

    /**
     * @return the list, or null when it could not be downloaded
     */
    public InputStream startDownloadWebAppList(String pid) {
        return download(System.getProperty(URL_SETTING), pid);
    }

    static InputStream download(String url, String pid) {
        if (TextUtils.isEmpty(url) || pid == null) {
            Log.w(TAG, "no portal URL or pid");
            return null;
        }
        HttpURLConnection c = null;
        try {
            url += (url.indexOf('?') < 0 ? "?" : "&") + "pid=" + URLEncoder.encode(pid, "UTF-8");
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download failed: " + c.getResponseCode());
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            Utils.copy(in, data);
            in.close();
            return new ByteArrayInputStream(data.toByteArray());
        } catch (IOException e) {
            Log.w(TAG, "download failed", e);
            return null;
        } finally {
            Utils.close(c);
        }
    }
}
