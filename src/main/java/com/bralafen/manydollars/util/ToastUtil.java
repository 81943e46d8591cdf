/*
 * Shows a short toast with a text or a string resource, using the context from StorageHelper, so
 * no activity is needed; App.onCreate gives StorageHelper its context before anything else.
 */
package com.bralafen.manydollars.util;

import android.widget.Toast;

import com.bralafen.manydollars.utils.StorageHelper;

public class ToastUtil {
    public static void show(String msg) {
        Toast.makeText(StorageHelper.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        Toast.makeText(StorageHelper.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
