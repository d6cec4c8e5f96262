/*
 * Thin wrappers over android.util.Log at debug, info and error level, each taking the caller's
 * tag.
 */
package com.lordavia.gifmaker.util;

import android.util.Log;

/**
 * Writes to logcat. Messages often come from Exception.getMessage(), which may be null, so null is
 * written as "null" instead of failing.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
