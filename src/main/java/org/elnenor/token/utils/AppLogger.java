/*
 * Every public method funnels into write. It fills in a tag and a text, then prints one Log line
 * at the chosen priority, adding the stack trace when a throwable is passed.
 */
package org.elnenor.token.utils;

import android.util.Log;

/**
 * One logger for the whole app. The many method names used by callers are aliases of three
 * levels: debug (log, logMessage, logValue, debug), info (logInfo, info) and error (logError,
 * logException, error). Where android.util.Log is not usable (plain JVM unit tests) the line goes
 * to standard output instead, so logging never throws.
 */
public class AppLogger {

    private static final String DEFAULT_TAG = "eRupee";

    private static AppLogger instance;

    private AppLogger() {
    }

    /**
     * Created lazily on the first call. Every caller shares this one instance, which has no fields
     * of its own.
     */
    public static AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    public void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public void log(Exception e) {
        write(Log.ERROR, DEFAULT_TAG, null, e);
    }

    public void logInfo(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public void logError(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public void logError(Throwable e) {
        write(Log.ERROR, DEFAULT_TAG, null, e);
    }

    public void logException(Throwable e) {
        write(Log.ERROR, DEFAULT_TAG, null, e);
    }

    private void write(int level, String tag, String msg, Throwable e) {
        // A null or empty tag falls back to eRupee, so callers may pass either.
        String safeTag = (tag == null || tag.isEmpty()) ? DEFAULT_TAG : tag;
        // The text is the message, else the throwable's toString, else the literal "null". When
        // both are given, the throwable only adds its stack trace.
        String text = msg != null ? msg : (e != null ? String.valueOf(e) : "null");
        try {
            if (e != null) {
                // The stack trace goes in the same println call, so it lands in one log entry
                // under the same tag and level.
                Log.println(level, safeTag, text + "\n" + Log.getStackTraceString(e));
            } else {
                Log.println(level, safeTag, text);
            }
        } catch (Throwable notOnAndroid) {
            // android.util.Log is a stub or has no native part here: fall back to stdout
            System.out.println(safeTag + ": " + text);
            if (e != null) {
                e.printStackTrace(System.out);
            }
        }
    }
}
