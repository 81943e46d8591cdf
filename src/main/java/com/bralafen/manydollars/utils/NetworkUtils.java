/*
 * Answers whether the active network is Wi-Fi and keeps a single subscription flag in private
 * SharedPreferences.
 */
package com.bralafen.manydollars.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static final String KEY = "subscribed";

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as not Wi-Fi; a Wi-Fi network that is still
        // connecting also gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    // One stored subscription state: both setters write it, both getters read it.
    public static void setSubscribed(Context context, boolean subscribed) {
        // apply writes to disk in the background, while the new value is visible to isSubscribed
        // at once.
        prefs(context).edit().putBoolean(KEY, subscribed).apply();
    }

    public static void setSubscribedFlag(Context context, boolean subscribed) {
        setSubscribed(context, subscribed);
    }

    public static boolean isSubscribed(Context context) {
        // False until one of the setters has run.
        return prefs(context).getBoolean(KEY, false);
    }

    public static boolean isPurchased(Context context) {
        return isSubscribed(context);
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE makes the file readable by this app only.
        return context.getSharedPreferences("subscription", Context.MODE_PRIVATE);
    }
}
