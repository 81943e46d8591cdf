/*
 * Runs three playlist downloads from a local HTTP server through one real M3U8DownloadService and
 * checks the list on the "mine" tab: done, in-progress, paused and failed rows, pause and resume
 * by tap, delete by long press, the task list and database afterwards, and the login button. The
 * service is created by hand and registered for bindService, and the start intents that
 * Robolectric only records are handed to it, so the fragment's binding and startDownload reach the
 * same instance. Downloads run on other threads, so await polls the main looper until each
 * condition holds.
 */
package com.bralafen.manydollars.view.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.widget.ListView;

import com.bralafen.manydollars.*;
import com.bralafen.manydollars.bean.M3u8DownloadTaskBean;
import com.bralafen.manydollars.db.M3U8dbManager;
import com.bralafen.manydollars.service.M3U8DownloadService;
import com.bralafen.manydollars.view.EasyNavigationBar;
import com.bralafen.manydollars.view.activity.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;

import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SelfTabFragmentTest {

    @Test
    public void mineTabShowsDownloadsTogglesPauseDeletesAndOpensSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] names = {"a", "b", "bad"};
        Map<String, byte[]> files = new HashMap<>();
        for (String n : names) files.putAll(PlaylistServer.playlist(n, 3));
        // Removing one segment of "bad" is what leads to its failed row later on.
        files.remove("/bad/s1.ts");
        HttpServer server = PlaylistServer.serve(files, 200); // slow enough to tap a running task
        // One service instance answers the binding and the started intents, as on a device.
        ServiceController<M3U8DownloadService> service = Robolectric.buildService(M3U8DownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, M3U8DownloadService.class), service.get().onBind(new Intent()));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = home.get();
        // Fragment 2 is the mine tab, and its ListView shows one row per task.
        SelfTabFragment fragment = (SelfTabFragment) activity.getSupportFragmentManager().getFragments().get(2);
        ListView list = fragment.requireView().findViewById(R.id.lv_download);
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            // The port is read from the running server, so any free port works.
            urls[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + names[i] + "/index.m3u8";
            M3u8DownloadTaskBean task = new M3u8DownloadTaskBean(urls[i]);
            task.setName(names[i]);
            M3U8DownloadService.startDownload(activity, task);
        }
        // startDownload goes through startService, which Robolectric only records. The loop takes
        // each recorded intent and passes it to onStartCommand.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) service.get().onStartCommand(i, 0, 2);
        ((EasyNavigationBar) activity.findViewById(R.id.navigationBar)).selectTab(2);

        // Each row is the name, two spaces and a status, so a finished "a" reads "a" followed by
        // this string.
        String done = "  " + app.getString(R.string.download_done);
        await(() -> row(list, 0).equals("a" + done));
        // For example, "b  1/3 12 KB/s": this requires b to be mid-download while a is already
        // done.
        await(() -> row(list, 1).matches("b  \\d/\\d \\d+ KB/s")); // b follows a, with its progress
        // A tap on row 1 pauses b, and the tap at 284 resumes it until it finishes.
        list.performItemClick(null, 1, 1);
        await(() -> row(list, 1).equals("b  " + app.getString(R.string.download_paused)));
        list.performItemClick(null, 1, 1);
        await(() -> row(list, 1).equals("b" + done));
        await(() -> row(list, 2).equals("bad  " + app.getString(R.string.download_failed)));

        // bad is still queued: its delete is refused, cancelled, then done; a is finished.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // Long presses go straight to the listener by position; each await waits for the adapter
        // to drop one row.
        await(() -> list.getAdapter().getCount() == 2);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        await(() -> list.getAdapter().getCount() == 1);
        // Only b remains, both in the controller's task list and in the download table, so
        // deleting also removes database rows.
        assertEquals(urls[1], fragment.control.getTaskList().get(0).getUrl());
        assertEquals(1, fragment.control.getTaskList().size());
        assertEquals(1, M3U8dbManager.getInstance(app).downingDao().getAll().size());

        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        home.destroy(); // the fragment unbinds and stops listening
        // The activity is destroyed before the service so its unbinding happens while the service
        // still exists; the server then stops with no delay.
        service.destroy();
        server.stop(0);
    }

    /**
     * Returns "" for a row that does not exist yet, so conditions can be checked before the
     * adapter grows instead of throwing.
     */
    private static String row(ListView list, int i) {
        return i < list.getAdapter().getCount() ? (String) list.getAdapter().getItem(i) : "";
    }

    /**
     * Runs up to 500 rounds, 20 ms apart (about 10 s), running main-looper tasks each round. The
     * condition is checked again at the end so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
