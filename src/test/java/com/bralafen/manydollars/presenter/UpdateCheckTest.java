/*
 * Launches HomeActivity under Robolectric against an update server started as a separate JVM on
 * port 8099, then checks which dialog the update check shows. A newer code produces a dialog whose
 * title holds the version name and whose message holds the notes; its download button sends a
 * market view intent for the given package, and its ignore button finishes the activity. When no
 * server is running, or when the server reports the same code, no dialog appears and the
 * navigation bar stays visible.
 */
package com.bralafen.manydollars.presenter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.content.Intent;

import com.bralafen.manydollars.R;
import com.bralafen.manydollars.view.activity.HomeActivity;

import java.lang.reflect.Field;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Process server;

    // the stand-in as a user starts it, holding release <code> "1.1"; the app is version 1
    private void serve(String code) throws Exception {
        // The java launcher runs the single source file directly, passing the port, the version
        // code, the version name, the message text and the package that the assertions check
        // later.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                "8099", code, "1.1", "Faster", "com.example.pkg").inheritIO().start();
        // Polls every 100 ms until the port accepts a connection, and rethrows the last connection
        // error after 30 s; the probe socket is closed at once.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", 8099)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @After
    public void stop() throws Exception {
        // The forced kill is awaited so that port 8099 is free again for the next test.
        if (server != null) server.destroyForcibly().waitFor();
    }

    // HomeActivity, run until its injected presenter has answered
    private HomeActivity launch() throws Exception {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // updatePresenter is private, so reflection reads it; its disposable counts as disposed
        // once the check has answered.
        Field f = HomeActivity.class.getDeclaredField("updatePresenter");
        f.setAccessible(true);
        for (long end = System.currentTimeMillis() + 20000; !((UpdatePresenter) f.get(a)).disposable.isDisposed(); ) {
            assertTrue(System.currentTimeMillis() < end);
            // Idling the main looper runs the posted results that dispose the presenter's
            // disposable; without it the loop would only end at the 20 s assertion.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return a;
    }

    @Test
    public void newerVersionOpensDialog() throws Exception {
        serve("2");
        HomeActivity a = launch();
        assertEquals(a.getString(R.string.new_version_need) + "1.1", shadowOf(getLatestAlertDialog()).getTitle().toString());
        assertEquals("Faster", shadowOf(getLatestAlertDialog()).getMessage().toString());
        // -1 is DialogInterface.BUTTON_POSITIVE; -2 below is BUTTON_NEGATIVE.
        getLatestAlertDialog().getButton(-1).performClick(); // download
        shadowOf(getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.pkg com.android.vending",
                i.getAction() + " " + i.getData() + " " + i.getPackage());

        // A fresh launch asks again and shows the dialog again.
        a = launch();
        getLatestAlertDialog().getButton(-2).performClick(); // ignore
        shadowOf(getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sameVersionOrNoServerShowsNoDialog() throws Exception {
        // With nothing on port 8099 the request fails, and the activity still shows its navigation
        // bar.
        HomeActivity a = launch(); // nothing listens: showError
        assertNull(getLatestAlertDialog());
        assertTrue(a.findViewById(R.id.navigationBar).isShown());

        // Code 1 equals the app's own version, so no dialog may appear.
        serve("1");
        launch();
        assertNull(getLatestAlertDialog());
    }
}
