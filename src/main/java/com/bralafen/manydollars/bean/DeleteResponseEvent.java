package com.bralafen.manydollars.bean;

public class DeleteResponseEvent {
    public final boolean isDelete;
    public final M3u8DownloadTaskBean collBook;

    public DeleteResponseEvent(boolean isDelete, M3u8DownloadTaskBean collBook) {
        this.isDelete = isDelete;
        this.collBook = collBook;
    }
}
