/*
 * Sends each log call to both logcat and a file logger built with the "al" prefix and encryption
 * on, after prefixing every tag with "[AL]" and the calling thread's id. initialize must run
 * before any logging: it builds the one instance and, through its constructor, the shared
 * delegate. The static helpers and Log2 all dereference instance, so calling them before
 * initialize throws a NullPointerException.
 */
package dalvavan.library.audio.adts;

import android.content.Context;

import com.dalvavan.systemlogger.CompoundLogger;
import com.dalvavan.systemlogger.FileLogger;
import com.dalvavan.systemlogger.LogcatLogger;
import com.dalvavan.systemlogger.Logger;

public final class AudioLogger implements Logger {
    /**
     * Static but assigned in the constructor; since initialize constructs at most one AudioLogger,
     * it is set once and shared by every call.
     */
    private static Logger delegate;

    private AudioLogger(Context context) {
        LogcatLogger logcatLogger = new LogcatLogger.Builder()
                .build();
        FileLogger fileLogger = new FileLogger.Builder()
                .prefix("al")
                .encrypt(true)
                .build(context);

        // Each message goes to logcat first, then to the file logger, in the order they are added.
        delegate = new CompoundLogger.Builder()
                .add(logcatLogger)
                .add(fileLogger)
                .build();
    }

    public static AudioLogger instance;

    /**
     * The same object as instance, under the name the hls package uses.
     */
    public static AudioLogger INSTANCE;

    /**
     * Synchronized so two threads calling at once cannot both see null and build two loggers;
     * later calls ignore their context and still return true.
     */
    public static synchronized boolean initialize(Context context) {
        if (instance == null) {
            // Both public names point to the same object, so code using either one logs
            // identically.
            instance = INSTANCE = new AudioLogger(context);
        }
        return true;
    }

    @Override
    public void d(String tag, String message) {
        delegate.d(threadTag(tag), message);
    }

    @Override
    public void e(String tag, String message) {
        delegate.e(threadTag(tag), message);
    }

    @Override
    public void i(String tag, String message) {
        delegate.i(threadTag(tag), message);
    }

    @Override
    public void println(int logPriority, String tag, String message, Throwable throwable) {
        delegate.println(logPriority, threadTag(tag), message, throwable);
    }

    @Override
    public void v(String tag, String message) {
        delegate.v(threadTag(tag), message);
    }

    @Override
    public void w(String tag, String message) {
        delegate.w(threadTag(tag), message);
    }

    @Override
    public void d(String tag, String message, Throwable throwable) {
        delegate.d(threadTag(tag), message, throwable);
    }

    @Override
    public void e(String tag, String message, Throwable throwable) {
        delegate.e(threadTag(tag), message, throwable);
    }

    @Override
    public void i(String tag, String message, Throwable throwable) {
        delegate.i(threadTag(tag), message, throwable);
    }

    @Override
    public void v(String tag, String message, Throwable throwable) {
        delegate.v(threadTag(tag), message, throwable);
    }

    @Override
    public void w(String tag, String message, Throwable throwable) {
        delegate.w(threadTag(tag), message, throwable);
    }

    /**
     * Static forms of d, i and e; calls written as instance.debug(...) reach them too.
     */
    public static void debug(String tag, String message) {
        // Routing through the instance method means threadTag is applied here too.
        instance.d(tag, message);
    }

    public static void info(String tag, String message) {
        instance.i(tag, message);
    }

    public static void error(String tag, String message) {
        instance.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        instance.e(tag, message, throwable);
    }

    /**
     * The name the cache package logs through.
     */
    public static final class Log2 {
        /**
         * Only debug and error are forwarded; there is no info form on Log2.
         */
        public static void debug(String tag, String message) {
            AudioLogger.debug(tag, message);
        }

        public static void error(String tag, String message) {
            AudioLogger.error(tag, message);
        }
    }

    /**
     * The id is read from whichever thread logs, e.g. tag "Cache" logged on thread 12 becomes
     * "[AL][12]Cache".
     */
    private String threadTag(String tag) {
        return "[AL]" + "[" + Thread.currentThread().getId() + "]" + tag;
    }

    @Override
    public void e(String tag, Throwable t) {
        delegate.e(threadTag(tag), t);
    }

    @Override
    public void w(String tag, Throwable t) {
        delegate.w(threadTag(tag), t);
    }
}
