/*
 * Describes one download task, identified by its playlist URL. The task id is derived from the
 * URL, and equality and hashing use only the URL, so two beans for the same address match in sets
 * and maps whatever their state, name or speed. State and speed are volatile so one thread can
 * update them while another reads them.
 */
package com.bralafen.manydollars.bean;

import com.bralafen.manydollars.helper.UrlUtils;

import java.io.Serializable;
import java.util.Objects;

public class M3u8DownloadTaskBean implements Serializable {
    private String url;
    private String taskId;
    private String name;
    private String imgPoster;
    private volatile int state; // 0 new, 2 running, 3 done, 4 failed, 5 paused
    private volatile long speed; // bytes per 1.5 s tick
    public int totalTs;

    /**
     * Leaves url and taskId null; two such beans are equal to each other, because Objects.equals
     * treats two nulls as equal.
     */
    public M3u8DownloadTaskBean() {
    }

    public M3u8DownloadTaskBean(String url) {
        this.url = url;
        // The id is the URL in URL-safe Base64, so UrlUtils.fromTaskId can turn it back into the
        // URL.
        this.taskId = UrlUtils.toTaskId(url);
    }

    public String getUrl() {
        return url;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgPoster() {
        return imgPoster;
    }

    public void setImgPoster(String imgPoster) {
        this.imgPoster = imgPoster;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof M3u8DownloadTaskBean && Objects.equals(url, ((M3u8DownloadTaskBean) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }
}
