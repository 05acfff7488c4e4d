package com.sellevia.android.appmgr.auth;

import android.content.Context;

import java.io.InputStream;

/**
 * Downloads a program's licences (XML: LICENCE with APP_ID, ITEM_ID, LICENCE_STATUS and end dates)
 * from the portal at the URL of the setting URL_SETTING (a system property); the program's pid goes
 * with it as the query parameter "pid". Without the setting nothing is downloaded.
 */
public class LicenseAuth {

    /** The setting that gives the licence list's URL. */
    public static final String URL_SETTING = "portal.license.url";

    public LicenseAuth(Context context) {
    }

    /**
     * @return the licences, or null when they could not be downloaded
     */
    public InputStream startDownloadLincense(String pid) {
        return WebAppAuth.download(System.getProperty(URL_SETTING), pid);
    }
}
