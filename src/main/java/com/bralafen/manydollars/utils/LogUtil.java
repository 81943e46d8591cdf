/*
 * Thin wrappers over android.util.Log: debug and error use one fixed tag, while log takes the
 * caller's tag at debug level.
 */
package com.bralafen.manydollars.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ManyDollars";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
