package com.dalvavan.systemlogger;

import android.util.Log;

/**
 * Writes each entry to logcat.
 */
public class LogcatLogger implements Logger {
    private LogcatLogger() {
    }

    @Override
    public void println(int logPriority, String tag, String message, Throwable throwable) {
        Log.println(logPriority, tag, Logger.text(message, throwable));
    }

    public static class Builder {
        public LogcatLogger build() {
            return new LogcatLogger();
        }
    }
}
