/*
 * Keeps the application context passed to init in a static field; getContext returns null until
 * init has run.
 */
package com.bralafen.manydollars.utils;

import android.content.Context;

public class StorageHelper {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
