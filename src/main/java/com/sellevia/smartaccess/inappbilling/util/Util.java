package com.sellevia.smartaccess.inappbilling.util;

public class Util {

    /**
     * @return the lowercase hex MD5 of str, null for null
     */
    public static String hashedStringForMD5(String str) {
        return str == null ? null : MD5.convertMD5(str);
    }
}
