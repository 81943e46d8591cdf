/*
 * Sets up process-wide state when the application starts, in a fixed order. StorageHelper gets the
 * application first, then the single AppComponent is built, then the download notification channel
 * is registered.
 */
package com.bralafen.manydollars;

import android.app.Application;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bralafen.manydollars.component.AppComponent;
import com.bralafen.manydollars.utils.StorageHelper;

public class App extends Application {

    /**
     * Set once in onCreate; getAppComponent returns null if it is called before the application
     * has been created.
     */
    private static AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        StorageHelper.init(this);
        appComponent = new AppComponent(this);
        // M3U8DownloadService posts its foreground notification on this channel.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("channel_download", NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.txt_download_center))
                        .build());
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }
}
