package com.dalvavan.systemlogger;

import android.util.Log;

/**
 * A log sink with logcat's priorities. Every call ends in println; a null message or throwable is
 * left out of the entry.
 */
public interface Logger {
    void println(int logPriority, String tag, String message, Throwable throwable);

    default void d(String tag, String message) { println(Log.DEBUG, tag, message, null); }
    default void e(String tag, String message) { println(Log.ERROR, tag, message, null); }
    default void i(String tag, String message) { println(Log.INFO, tag, message, null); }
    default void v(String tag, String message) { println(Log.VERBOSE, tag, message, null); }
    default void w(String tag, String message) { println(Log.WARN, tag, message, null); }
    default void d(String tag, String message, Throwable t) { println(Log.DEBUG, tag, message, t); }
    default void e(String tag, String message, Throwable t) { println(Log.ERROR, tag, message, t); }
    default void i(String tag, String message, Throwable t) { println(Log.INFO, tag, message, t); }
    default void v(String tag, String message, Throwable t) { println(Log.VERBOSE, tag, message, t); }
    default void w(String tag, String message, Throwable t) { println(Log.WARN, tag, message, t); }
    default void e(String tag, Throwable t) { println(Log.ERROR, tag, null, t); }
    default void w(String tag, Throwable t) { println(Log.WARN, tag, null, t); }

    /**
     * The text of one entry: the message, then the throwable's stack trace on the next line.
     */
    static String text(String message, Throwable throwable) {
        String text = message == null ? "" : message;
        if (throwable != null) {
            text += (text.isEmpty() ? "" : "\n") + Log.getStackTraceString(throwable);
        }
        return text;
    }
}
