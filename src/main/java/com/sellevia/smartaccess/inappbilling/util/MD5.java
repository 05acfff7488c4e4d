/*
 * Hashes a string with MD5 and returns the digest as lowercase hex, or an empty string when the
 * platform has no MD5 provider.
 */
package com.sellevia.smartaccess.inappbilling.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 conversion class
 */
public class MD5 {
    /**
     * Conversion method
     *
     * @param str
     * @return result
     */
    public static String convertMD5(String str) {
        String result = "";
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return result;
        }
        // getBytes uses the platform default charset, so the hash of non-ASCII text depends on it,
        // and a null str throws here.
        md.update(str.getBytes());
        byte[] byteData = md.digest();

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < byteData.length; i++) {
            // Masking turns byte -1 into 255, giving "ff" rather than "ffffffff"; the loop pads
            // 0x0a's "a" to "0a", so 16 bytes give 32 characters.
            String tempStr = Integer.toHexString(0xff & byteData[i]);
            while (tempStr.length() < 2) {
                tempStr = "0" + tempStr;
            }
            sb.append(tempStr);
        }
        result = sb.toString();
        return result;
    }
}
