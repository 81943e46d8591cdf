/*
 * A parsed media playlist: the base URL that relative segment URIs resolve against, and the
 * segment list that the parser fills in place through getTsList.
 */
package com.bralafen.manydollars.bean;

import java.util.ArrayList;
import java.util.List;

public class M3u8Bean {
    private final String basePath;
    private final List<M3U8Ts> tsList = new ArrayList<>();
    private String m3u8FilePath;
    private String dirFilePath;

    public M3u8Bean(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public List<M3U8Ts> getTsList() {
        return tsList;
    }

    public void setM3u8FilePath(String m3u8FilePath) {
        this.m3u8FilePath = m3u8FilePath;
    }

    public void setDirFilePath(String dirFilePath) {
        this.dirFilePath = dirFilePath;
    }

    /**
     * Sums the segment sizes; a segment whose size was never set counts as 0, and an empty list
     * gives 0.
     */
    public long getFileSize() {
        long size = 0;
        for (M3U8Ts ts : tsList) {
            size += ts.getFileSize();
        }
        return size;
    }
}
