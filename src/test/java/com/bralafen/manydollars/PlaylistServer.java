/*
 * Test HTTP server that answers from an in-memory map of paths and records every path requested.
 */
package com.bralafen.manydollars;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

/** Serves the given paths on 127.0.0.1 after delayMs, 404 for any other; keeps the paths asked. */
public class PlaylistServer {
    /**
     * Static and shared by every server in the JVM, so tests clear it before serving.
     */
    public static final List<String> asked = new CopyOnWriteArrayList<>();

    public static HttpServer serve(Map<String, byte[]> files, long delayMs) throws IOException {
        // Port 0 lets the system pick a free port, which callers read from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // Every request waits here, counted once it arrives, so tests can catch a download
            // partway through.
            LockSupport.parkNanos(delayMs * 1_000_000L);
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which is used for the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // A cached pool gives each request its own thread, so one delayed request does not hold up
        // the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** "/dir/index.m3u8" naming segments s0.ts, s1.ts ... and those segments. */
    public static Map<String, byte[]> playlist(String dir, int segments) {
        Map<String, byte[]> files = new HashMap<>();
        // For example, playlist("a", 2) serves /a/index.m3u8, which lists the relative names s0.ts
        // and s1.ts at 3.5 s each, and /a/s0.ts, whose body is "a segment 0".
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        for (int i = 0; i < segments; i++) {
            m3u8.append("#EXTINF:3.5,\ns").append(i).append(".ts\n");
            files.put("/" + dir + "/s" + i + ".ts", (dir + " segment " + i).getBytes(StandardCharsets.UTF_8));
        }
        files.put("/" + dir + "/index.m3u8", m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        return files;
    }
}
