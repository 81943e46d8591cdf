/*
 * One media segment from an M3U8 playlist: its URI, its duration from the #EXTINF tag, and a file
 * size set later. It derives a local file name and resolves the URI against the playlist's base.
 */
package com.bralafen.manydollars.bean;

import java.net.MalformedURLException;
import java.net.URL;

public class M3U8Ts {
    private final String url; // as written in the playlist
    private final double duration;
    private long fileSize;

    public M3U8Ts(String url, double duration) {
        this.url = url;
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public double getDuration() {
        return duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String obtainEncodeTsFileName() {
        // Drops any query or fragment first, e.g. "seg/a1.ts?k=2" gives "seg/a1.ts", then keeps
        // the text after the last slash, "a1.ts".
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String obtainFullUrl(String basePath) throws MalformedURLException {
        // A relative URI resolves against basePath and an absolute one replaces it; throws if
        // basePath is not a valid URL.
        return new URL(new URL(basePath), url).toString();
    }
}
