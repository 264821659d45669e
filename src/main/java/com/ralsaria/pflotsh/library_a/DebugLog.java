/*
 * Static wrappers passing each message to the android.util.Log call of the matching level; log
 * uses info level, logVerbose uses verbose.
 */
package com.ralsaria.pflotsh.library_a;

import android.util.Log;

/**
 * Log calls of the app, passed on to android.util.Log.
 */
public class DebugLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
