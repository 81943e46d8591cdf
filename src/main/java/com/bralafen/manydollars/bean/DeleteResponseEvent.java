/*
 * Event carrying the answer to a delete request: whether the task was deleted, and which task it
 * was.
 */
package com.bralafen.manydollars.bean;

public class DeleteResponseEvent {
    public final boolean isDelete;
    public final M3u8DownloadTaskBean task;

    public DeleteResponseEvent(boolean isDelete, M3u8DownloadTaskBean task) {
        this.isDelete = isDelete;
        this.task = task;
    }
}
