/*
 * Handles M3U8 playlists for the downloader. parse fetches a playlist over HTTP and builds an
 * M3u8Bean of segments, following a master playlist down to its first variant. getDirPath picks a
 * directory per URL in app storage, and createLocalM3u8 writes a playlist that names each segment
 * by obtainEncodeTsFileName. Downloaded segments must therefore be saved under those same names in
 * the same directory.
 */
package com.bralafen.manydollars.utils;

import android.content.Context;

import com.bralafen.manydollars.bean.M3U8Ts;
import com.bralafen.manydollars.bean.M3u8Bean;
import com.bralafen.manydollars.view.download.FileNameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class M3u8Utils {

    // A master playlist is followed to its first variant.
    public static M3u8Bean parse(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 30 s between reads, so a stalled server ends in
        // SocketTimeoutException rather than hanging the caller.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            String base = conn.getURL().toString(); // after redirects
            // The base is everything up to and including the last slash of the final URL, e.g.
            // a/b/index.m3u8 gives a/b/.
            M3u8Bean bean = new M3u8Bean(base.substring(0, base.lastIndexOf('/') + 1));
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            boolean variant = false;
            double duration = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Any later URI line is taken as a variant playlist rather than a segment, so the
                // first stream listed is the one followed.
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                } else if (line.startsWith("#EXTINF:")) {
                    // Reads the number before the comma, e.g. "#EXTINF:9.976,title" gives 9.976; a
                    // malformed value throws NumberFormatException, not IOException.
                    duration = Double.parseDouble(line.substring(8).split(",")[0].trim());
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    if (variant) {
                        // The variant resolves against this playlist's final URL and its result is
                        // returned directly; this response stops being read and finally closes the
                        // connection. A nested master recurses again.
                        return parse(new URL(new URL(base), line).toString());
                    }
                    // Each segment takes the most recent #EXTINF duration seen, or 0 if none came
                    // before it.
                    bean.getTsList().add(new M3U8Ts(line, duration));
                }
            }
            return bean;
        } finally {
            conn.disconnect();
        }
    }

    public static String getDirPath(String url) {
        Context context = StorageHelper.getContext();
        // External app storage can be unavailable, so internal storage is the fallback.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        // Only the path is built; nothing is created on disk here.
        return new File(root, "m3u8/" + FileNameUtils.md5(url)).getPath();
    }

    public static File createLocalM3u8(File dir, String fileName, M3u8Bean bean) throws IOException {
        StringBuilder body = new StringBuilder();
        int target = 0;
        for (M3U8Ts ts : bean.getTsList()) {
            // HLS needs TARGETDURATION to be an integer no smaller than any segment, hence the
            // ceiling of the longest, e.g. durations 9.2 and 10.01 give 11.
            target = Math.max(target, (int) Math.ceil(ts.getDuration()));
            body.append("#EXTINF:").append(ts.getDuration()).append(",\n").append(ts.obtainEncodeTsFileName()).append('\n');
        }
        File file = new File(dir, fileName);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // ENDLIST marks the list as complete. An existing file of that name is overwritten,
            // and an empty segment list gives a target of 0 and no segments.
            w.write("#EXTM3U\n#EXT-X-TARGETDURATION:" + target + "\n" + body + "#EXT-X-ENDLIST\n");
        }
        return file;
    }
}
