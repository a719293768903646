/*
 * Wraps android.util.Log so that each level (info, error, debug, verbose, warn) writes only while
 * the global MyApp.debugMode flag is on; otherwise every call does nothing.
 */
package am.ena.utils;

import am.ena.smartmeter.MyApp;

import android.util.Log;

public class AppLog {

    public static void info(String tag, String msg) {
        // The flag is read on every call, so switching it, as AppSettings.setErrorReport does,
        // takes effect at once.
        if (MyApp.debugMode) {
            Log.i(tag, msg);
        }
    }

    public static void  error(String tag, String msg) {
        if (MyApp.debugMode) {
            Log.e(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (MyApp.debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (MyApp.debugMode) {
            Log.v(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (MyApp.debugMode) {
            Log.w(tag, msg);
        }
    }
}
