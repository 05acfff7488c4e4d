/*
 * Static logging facade that forwards each call to MicroServer.Logger with the same tag, message
 * and throwable. The two-argument e overload and the tag-plus-throwable overloads fill the missing
 * argument with null before forwarding.
 */
package com.dalvavan.microserver.logging;

import com.dalvavan.microserver.MicroServer;

public class MSLog {
    public static void w(String tag, String message) {
        MicroServer.Logger.w(tag, message);
    }

    public static void d(String tag, String message) {
        MicroServer.Logger.d(tag, message);
    }

    public static void i(String tag, String message) {
        MicroServer.Logger.i(tag, message);
    }

    public static void v(String tag, String message) {
        MicroServer.Logger.v(tag, message);
    }

    /**
     * Unlike w, d, i and v, the two-argument e goes through the three-argument Logger.e, passing
     * null as the throwable.
     */
    public static void e(String tag, String message) {
        MicroServer.Logger.e(tag, message, null);
    }

    public static void w(String tag, String message, Throwable tr) {
        MicroServer.Logger.w(tag, message, tr);
    }

    public static void d(String tag, String message, Throwable tr) {
        MicroServer.Logger.d(tag, message, tr);
    }

    public static void i(String tag, String message, Throwable tr) {
        MicroServer.Logger.i(tag, message, tr);
    }

    public static void v(String tag, String message, Throwable tr) {
        MicroServer.Logger.v(tag, message, tr);
    }

    public static void e(String tag, String message, Throwable tr) {
        MicroServer.Logger.e(tag, message, tr);
    }

    /**
     * Only w and e have a throwable-only form, and the message passed on is null.
     */
    public static void w(String tag, Throwable tr) {
        MicroServer.Logger.w(tag, null, tr);
    }

    public static void e(String tag, Throwable tr) {
        MicroServer.Logger.e(tag, null, tr);
    }
}
