/*
 * Reports the life of one m3u8 download task: its start, segment counts, timer ticks, success,
 * error, pause and deletion. Every method names the task by its playlist URL in the last argument,
 * and onDownloading reports curTs segments done out of totalTs.
 */
package com.bralafen.manydollars.view.download;

import com.bralafen.manydollars.bean.M3u8Bean;
import com.bralafen.manydollars.bean.M3u8DownloadTaskBean;

public interface DownloadListener {
    void onStartDownload(int pos, M3u8DownloadTaskBean task, String url);

    void onDownloading(int pos, M3u8DownloadTaskBean task, long totalFileSize, long itemFileSize, int totalTs, int curTs, String url);

    // Called from a Timer thread, not the main thread.
    void onProgress(M3u8DownloadTaskBean task, String url);

    void onSuccess(int pos, M3u8Bean m3u8Bean, String url);

    void onError(int pos, String errorMsg, String url);

    void onPause(int pos, M3u8DownloadTaskBean task, String url);

    void onDelete(int pos, M3u8DownloadTaskBean task, String url);
}
