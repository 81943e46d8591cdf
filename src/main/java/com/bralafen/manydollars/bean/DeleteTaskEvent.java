/*
 * Event asking for one download task to be deleted; it carries the task itself.
 */
package com.bralafen.manydollars.bean;

public class DeleteTaskEvent {
    public final M3u8DownloadTaskBean task;

    public DeleteTaskEvent(M3u8DownloadTaskBean task) {
        this.task = task;
    }
}
