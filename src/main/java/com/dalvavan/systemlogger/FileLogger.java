package com.dalvavan.systemlogger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each entry as one line of plain text to "<prefix>.log" in the app's private files
 * directory.
 */
public class FileLogger implements Logger {
    private static final String LEVELS = "??VDIWEA";
    private final File file;

    private FileLogger(File file) {
        this.file = file;
    }

    @Override
    public synchronized void println(int logPriority, String tag, String message, Throwable throwable) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        char level = logPriority >= 0 && logPriority < LEVELS.length() ? LEVELS.charAt(logPriority) : '?';
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + Logger.text(message, throwable) + "\n");
        } catch (IOException e) {
            // a log line that cannot be written is dropped
        }
    }

    public static class Builder {
        private String prefix = "log";

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        /**
         * No key or file format for an encrypted log exists in this project, so the log is kept
         * as plain text either way (see the README).
         */
        public Builder encrypt(boolean encrypt) {
            return this;
        }

        public FileLogger build(Context context) {
            return new FileLogger(new File(context.getFilesDir(), prefix + ".log"));
        }
    }
}
