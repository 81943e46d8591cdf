/*
 * Tests playlist parsing and task ids. parse follows the first variant of a master playlist and
 * resolves each segment: a relative one against the variant's directory with its query kept, one
 * starting with "/" against the host, and a full URL left as it is, fragment included. A playlist
 * that is missing throws IOException. createLocalM3u8 writes bare segment names with their
 * durations as decimals and a whole-number target duration. Task ids use URL-safe Base64, and only
 * http URLs come back from them.
 */
package com.bralafen.manydollars.utils;

import static org.junit.Assert.*;

import com.bralafen.manydollars.PlaylistServer;
import com.bralafen.manydollars.bean.M3U8Ts;
import com.bralafen.manydollars.bean.M3u8Bean;
import com.bralafen.manydollars.helper.UrlUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class M3u8UtilsTest {

    @Test
    public void parseFollowsFirstVariantAndResolvesSegments() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // The first variant, hi/index.m3u8?t=1, is the one followed; lo.m3u8 is never requested.
        files.put("/live/master.m3u8", "#EXT-X-STREAM-INF:BANDWIDTH=9\nhi/index.m3u8?t=1\n#EXT-X-STREAM-INF:B=1\nlo.m3u8\n".getBytes());
        files.put("/live/hi/index.m3u8", "#EXTINF:4.5,\na.ts?k=1\n#EXTINF:2,x\n/x/b.ts\n#EXTINF:3,\nhttp://cdn/v/c.ts#f\n".getBytes());
        HttpServer server = PlaylistServer.serve(files, 0);
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        M3u8Bean bean = M3u8Utils.parse(host + "/live/master.m3u8");
        // The server answers 404 for the unknown path, which parse reports as IOException.
        assertThrows(IOException.class, () -> M3u8Utils.parse(host + "/live/none.m3u8"));
        // The server can be stopped here, since the bean already holds everything the checks below
        // need.
        server.stop(0);
        List<M3U8Ts> ts = bean.getTsList();
        assertEquals(host + "/live/hi/a.ts?k=1", ts.get(0).obtainFullUrl(bean.getBasePath()));
        assertEquals(host + "/x/b.ts", ts.get(1).obtainFullUrl(bean.getBasePath()));
        assertEquals("http://cdn/v/c.ts#f", ts.get(2).obtainFullUrl(bean.getBasePath()));
        // Query, path and fragment are stripped from each name, and the target duration of 5 is
        // the longest segment, 4.5, rounded up.
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:4.5,\na.ts\n#EXTINF:2.0,\nb.ts\n#EXTINF:3.0,\nc.ts\n#EXT-X-ENDLIST\n",
                new String(Files.readAllBytes(M3u8Utils.createLocalM3u8(Files.createTempDirectory("t").toFile(), "l.m3u8", bean).toPath())));
    }

    @Test
    public void taskIdIsUrlSafeAndGivesBackOnlyHttpUrls() {
        String url = "https://h/v?q=~~~>>>/x.m3u8?"; // standard Base64 holds '/', '+' and '='
        // The expected id uses '-' and '_' and has no '=' padding.
        assertEquals("aHR0cHM6Ly9oL3Y_cT1-fn4-Pj4veC5tM3U4Pw", UrlUtils.toTaskId(url));
        // A URL with the file scheme survives the round trip as an empty string.
        assertEquals("", UrlUtils.fromTaskId(UrlUtils.toTaskId("file:///sdcard/x")));
        // Input that cannot be decoded also gives an empty string instead of throwing.
        assertEquals("", UrlUtils.fromTaskId("%%%"));
    }
}
