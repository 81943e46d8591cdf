/*
 * Holds the application context for the object graph, so it can outlive any single activity.
 */
package com.bralafen.manydollars.component;

import android.content.Context;

/**
 * What the application hands to every activity's component; App creates it once.
 */
public class AppComponent {

    private final Context context;

    public AppComponent(Context context) {
        // Keeping the application context rather than the one passed in means no activity is kept
        // alive through this object.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
