package com.bralafen.manydollars.bean;

public class DeleteTaskEvent {
    public final M3u8DownloadTaskBean collBook;

    public DeleteTaskEvent(M3u8DownloadTaskBean collBook) {
        this.collBook = collBook;
    }
}
