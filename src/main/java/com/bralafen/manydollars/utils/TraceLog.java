/*
 * Sends debug and error messages to the Android log under one fixed tag, and error logs a null
 * message as the text null.
 */
package com.bralafen.manydollars.utils;

import android.util.Log;

public class TraceLog {
    private static final String TAG = "TraceLog";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    // Callers pass exception messages, which can be null.
    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
