/*
 * Each level maps to one android.util.Log call.
 */
package utils;

import android.util.Log;

/**
 * The SDK's log, on android.util.Log. Calls without a tag use the SDK's own.
 */
public final class Logger {

    /**
     * Tag of debug, info and warning, the calls that take no tag.
     */
    private static final String TAG = "SolleTixSdk";

    private Logger() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    /**
     * Goes through d, so it logs at debug level under the SDK's tag.
     */
    public static void debug(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    /**
     * Goes through warn with the SDK's tag.
     */
    public static void warning(String message) {
        warn(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
