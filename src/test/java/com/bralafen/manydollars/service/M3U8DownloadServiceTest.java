/*
 * Drives M3U8DownloadService through its binder against PlaylistServer and records every
 * DownloadListener call, and every DeleteResponseEvent answer, as text in events. The tests cover:
 * queued tasks downloading one after another with their files and stored records, the queue going
 * on with no client bound, a missing playlist reported as an error, pausing and resuming with only
 * the missing segment fetched, and deleting queued and running tasks. Delays on the server keep a
 * task running long enough to pause or delete it.
 */
package com.bralafen.manydollars.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bralafen.manydollars.EventBus;
import com.bralafen.manydollars.PlaylistServer;
import com.bralafen.manydollars.bean.*;
import com.bralafen.manydollars.db.M3U8dbManager;
import com.bralafen.manydollars.db.table.M3u8DownloadingInfo;
import com.bralafen.manydollars.utils.M3u8Utils;
import com.bralafen.manydollars.view.download.DownloadListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class M3U8DownloadServiceTest {
    private final List<String> events = new CopyOnWriteArrayList<>(); // "method url"
    private final Map<String, Object[]> args = new ConcurrentHashMap<>(); // last arguments per event
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test, so each test gets a freshly created
     * service.
     */
    private final ServiceController<M3U8DownloadService> service = Robolectric.buildService(M3U8DownloadService.class).create();
    private final M3U8DownloadService.DownloadControl control = (M3U8DownloadService.DownloadControl) service.get().onBind(new Intent());
    private HttpServer server;

    @Before
    public void setUp() {
        control.setOnDownloadListener((DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DownloadListener.class}, (p, m, a) -> {
                    // The last argument of every DownloadListener method is the URL, so keys read
                    // as "method url"; the handler returns null because every method is void.
                    args.put(m.getName() + " " + a[a.length - 1], a);
                    events.add(m.getName() + " " + a[a.length - 1]);
                    return null;
                }));
        EventBus.getInstance().toObservable(DeleteResponseEvent.class).subscribe(e -> events.add("isDelete " + e.isDelete + " " + e.task.getUrl()));
    }

    @After
    public void tearDown() {
        service.destroy();
        // server is set by start, which every test calls.
        server.stop(0);
    }

    // Serves 3-segment playlists ("gone" lacks its playlist), answers delayed; starts a task per dir.
    private String[] start(int delayMs, String... dirs) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        for (String dir : dirs) files.putAll(PlaylistServer.playlist(dir, 3));
        // Without its playlist, "gone" answers 404 and its task has to fail.
        files.remove("/gone/index.m3u8");
        // Clears requests left from earlier tests, so tsRequests counts only this server's
        // requests.
        PlaylistServer.asked.clear();
        server = PlaylistServer.serve(files, delayMs);
        String[] urls = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            urls[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + dirs[i] + "/index.m3u8";
            M3U8DownloadService.startDownload(app, new M3u8DownloadTaskBean(urls[i]));
        }
        // Robolectric records started services without running them, so each recorded intent is
        // handed to onStartCommand here, once per URL.
        for (String url : urls) service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        return urls;
    }

    private void await(String event) throws InterruptedException {
        // Up to 500 rounds of 20 ms, each idling the main looper so callbacks posted there can
        // run.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    private static long tsRequests() {
        // Counts segment requests, repeats included.
        return PlaylistServer.asked.stream().filter(path -> path.endsWith(".ts")).count();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void downloadsQueuedTasksInTurnAndListsRecords() throws Exception {
        // A downloading record made by hand with id eA; the final list must still hold only the
        // two URLs.
        M3U8dbManager.getInstance(app).downingDao().insert(new M3u8DownloadingInfo("eA", null, null));
        String[] urls = start(0, "a", "b");
        await("onSuccess " + urls[1]);
        // Every onDownloading for a comes before b starts, so the queued tasks ran one after
        // another.
        assertTrue(events.lastIndexOf("onDownloading " + urls[0]) < events.indexOf("onStartDownload " + urls[1]));
        for (String url : urls) {
            assertTrue(events.contains("onProgress " + url));
            // Arguments 4 and 5 of onDownloading are totalTs and curTs, so the last call reports 3
            // of 3 segments.
            assertEquals(asList(3, 3), asList(args.get("onDownloading " + url)).subList(4, 6));
            String dir = M3u8Utils.getDirPath(url);
            for (int i = 0; i < 3; i++) {
                // The local playlist lists each segment by its plain name, matching the files
                // written next to it.
                assertTrue(read(dir + "/local.m3u8").contains("\ns" + i + ".ts\n"));
                assertEquals(url.split("/")[3] + " segment " + i, read(dir + "/s" + i + ".ts"));
            }
        }
        List<String> listed = new ArrayList<>();
        for (M3u8DownloadTaskBean task : control.getTaskList()) listed.add(task.getUrl());
        Collections.sort(listed);
        assertEquals(asList(urls), listed); // not the record "eA" ("x")
    }

    @Test
    public void queueGoesOnWithNoClientBound() throws Exception {
        service.get().onUnbind(null);
        start(0, "a", "b");
        // Two tasks of three segments each make 6 segment requests, all reached with no listener
        // bound.
        for (int i = 0; i < 500 && tsRequests() < 6; i++) Thread.sleep(20);
        assertEquals(6, tsRequests());
    }

    @Test
    public void missingPlaylistReportsError() throws Exception {
        await("onError " + start(0, "gone")[0]);
    }

    @Test
    public void pauseResumesWithMissingSegmentsAndQueuedTaskRefusesDelete() throws Exception {
        // Each request takes 400 ms, so the pause lands while a segment is still being fetched.
        String url = start(400, "a")[0];
        M3u8DownloadTaskBean task = new M3u8DownloadTaskBean(url);
        await("onDownloading " + url);
        control.togglePause(task.getTaskId(), null, null);
        await("onPause " + url);
        assertEquals(5, ((M3u8DownloadTaskBean) args.get("onPause " + url)[1]).getState());
        EventBus.getInstance().post(new DeleteTaskEvent(task));
        // The paused task answers the delete request with isDelete false.
        await("isDelete false " + url);
        Thread.sleep(800); // the segment being read at the pause ends
        // Only the first segment and the one in flight at the pause were requested; the pause
        // stopped any third.
        assertEquals(2, tsRequests());
        control.togglePause(task.getTaskId(), null, null);
        await("onSuccess " + url);
        // Resuming asks only for the missing segment, so the total becomes 3, not 5.
        assertEquals(3, tsRequests());
    }

    @Test
    public void deleteCancelsQueuedAndRunningTasks() throws Exception {
        // a runs while b and c wait in the queue.
        String[] urls = start(400, "a", "b", "c");
        await("onDownloading " + urls[0]);
        EventBus.getInstance().post(new DeleteTaskEvent(new M3u8DownloadTaskBean(urls[2])));
        await("isDelete false " + urls[2]);
        // One delete request gets exactly one answer, although three tasks were started.
        assertEquals(1, Collections.frequency(events, "isDelete false " + urls[2])); // one answer, three starts
        // Cleared so that the next await needs a new onDownloading for a.
        events.clear();
        control.deleteTask(urls[1]); // queued; a goes on
        await("onDownloading " + urls[0]);
        control.deleteTask(urls[0]); // running; c starts
        await("onSuccess " + urls[2]);
        assertTrue(events.containsAll(asList("onDelete " + urls[1], "onDelete " + urls[0])));
        // a never finishes after its deletion, and b, deleted while queued, never starts.
        assertFalse(events.contains("onSuccess " + urls[0]) || events.contains("onStartDownload " + urls[1]));
    }
}
