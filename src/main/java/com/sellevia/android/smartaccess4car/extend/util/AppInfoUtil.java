package com.sellevia.android.smartaccess4car.extend.util;

import android.util.Log;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The embedded server's port, and the ids of the head unit's programs (pid) that the web apps keep
 * in the server's key-value store (/kvs): selectProgram and programHistory as JSON arrays of pids,
 * currentProgram and favoriteProgram as one pid each.
 */
public class AppInfoUtil {

    private static final String TAG = "AppInfoUtil";

    static final String KVS_SELECT_PROGRAM = "selectProgram";
    static final String KVS_CURRENT_PROGRAM = "currentProgram";
    static final String KVS_FAVORITE_PROGRAM = "favoriteProgram";
    static final String KVS_PROGRAM_HISTORY = "programHistory";

    /**
     * A program's pid and the time it last ran, when known.
     */
    public static class PidInfoContainer {
        private final String mPid;
        private final Date mDate;

        PidInfoContainer(String pid, Date date) {
            mPid = pid;
            mDate = date;
        }

        public String Pid() {
            return mPid;
        }

        public Date Date() {
            return mDate;
        }
    }

    public static int getCurrentWiFiPort() {
        return MicroServer.getInstance().getWiFiHttpPort();
    }

    public static String[] getBillingPidSelected(int port) {
        return readKvsList(port, KVS_SELECT_PROGRAM);
    }

    public static String getBillingPidCurrent(int port) {
        return readKvs(port, KVS_CURRENT_PROGRAM);
    }

    public static String getBillingPidFavorite(int port) {
        return readKvs(port, KVS_FAVORITE_PROGRAM);
    }

    public static String[] getBillingPidHistory(int port) {
        return readKvsList(port, KVS_PROGRAM_HISTORY);
    }

    /**
     * No last-run time is kept on this side, so the date is null and the callers' order stands.
     */
    public static PidInfoContainer getPidInfo(String pid) {
        return new PidInfoContainer(pid, null);
    }

    /**
     * Sends a request to the embedded server.
     *
     * @param url request URL
     * @param params request headers
     * @param isGet true: GET, false: POST with body
     * @param body POST body, or null
     * @return the response body, or null unless the answer is 200
     */
    public static String connectionMicroServer(String url, HashMap<String, String> params, boolean isGet,
            byte[] body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            for (Map.Entry<String, String> param : params.entrySet()) {
                c.setRequestProperty(param.getKey(), param.getValue());
            }
            if (!isGet) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(body != null ? body : new byte[0]);
                out.close();
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            Utils.copy(in, data);
            in.close();
            return data.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "request failed: " + url, e);
            return null;
        } finally {
            Utils.close(c);
        }
    }

    private static String readKvs(int port, String key) {
        return connectionMicroServer("http://127.0.0.1:" + port + "/kvs/" + key, new HashMap<String, String>(),
                true, null);
    }

    private static String[] readKvsList(int port, String key) {
        String value = readKvs(port, key);
        if (value == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(value);
            String[] pids = new String[array.length()];
            for (int i = 0; i < pids.length; i++) {
                pids[i] = array.optString(i);
            }
            return pids;
        } catch (JSONException e) {
            Log.w(TAG, key + " is no JSON array", e);
            return null;
        }
    }
}
