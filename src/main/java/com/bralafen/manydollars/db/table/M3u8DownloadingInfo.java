/*
 * Immutable row of the downloading table: task id, display name and poster, in the column order
 * the DAO reads and writes.
 */
package com.bralafen.manydollars.db.table;

public class M3u8DownloadingInfo {
    private final String taskId;
    private final String taskName;
    private final String taskPoster;

    public M3u8DownloadingInfo(String taskId, String taskName, String taskPoster) {
        this.taskId = taskId;
        this.taskName = taskName;
        this.taskPoster = taskPoster;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskPoster() {
        return taskPoster;
    }
}
