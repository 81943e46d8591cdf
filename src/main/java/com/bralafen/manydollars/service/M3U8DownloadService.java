/*
 * Runs as a foreground Android service that downloads HLS playlists segment by segment into a
 * per-URL directory and reports progress to a single bound listener. Tasks arrive through
 * startDownload, which records them in the database and sends an addDownload intent;
 * onStartCommand passes them to addToQueue, which keeps a list of known tasks and a queue of
 * pending ones and starts the head of the queue whenever the downloading flag is clear. startTask
 * parses the playlist on an RxJava io thread, submits one runnable per segment to a shared thread
 * pool, and starts a timer that reports speed. Segment results and control actions go through
 * notifyState, which changes the shared flags and task state, advances the queue after completion
 * or deletion, and posts listener callbacks to the main thread. The binder's DownloadControl lets
 * the UI read tasks, set the listener, pause, resume and delete.
 */
package com.bralafen.manydollars.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bralafen.manydollars.EventBus;
import com.bralafen.manydollars.R;
import com.bralafen.manydollars.base.BaseService;
import com.bralafen.manydollars.base.Constant;
import com.bralafen.manydollars.bean.DeleteResponseEvent;
import com.bralafen.manydollars.bean.DeleteTaskEvent;
import com.bralafen.manydollars.bean.M3U8Ts;
import com.bralafen.manydollars.bean.M3u8Bean;
import com.bralafen.manydollars.bean.M3u8DownloadTaskBean;
import com.bralafen.manydollars.helper.UrlUtils;
import com.bralafen.manydollars.db.M3U8dbManager;
import com.bralafen.manydollars.db.table.M3u8DownloadingInfo;
import com.bralafen.manydollars.utils.LogUtil;
import com.bralafen.manydollars.utils.M3u8Utils;
import com.bralafen.manydollars.utils.NetworkUtils;
import com.bralafen.manydollars.utils.StorageHelper;
import com.bralafen.manydollars.utils.TraceLog;
import com.bralafen.manydollars.view.download.DownloadListener;
import com.bralafen.manydollars.view.download.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 启用线程池，不自己管理下载线程。
 */
public class M3U8DownloadService extends BaseService {

    /**
     * Id under which onCreate shows the foreground notification; onDestroy removes that
     * notification with stopForeground.
     */
    private int notificationId = 19901124;

    /**
     * The single receiver of callbacks; set through the binder, cleared in onUnbind, and checked
     * for null before each use because timer ticks and main-thread posts can run after unbinding.
     */
    private DownloadListener listener;

    /**
     * Progress timer of the running task; startTask replaces it, and states 1002, 1003 and 1005
     * cancel it.
     */
    private Timer timer;

    // 存储当前数据
    private List<M3u8DownloadTaskBean> downloadTaskList;

    /**
     * Main-looper handler; notifyState posts every listener callback through it so they run on the
     * UI thread, and onUnbind drops posts not yet delivered.
     */
    private Handler handler;

    /**
     * Holds the playlist parsed by the latest startTask; notifySuccess hands this field to the
     * listener, while the segment runnables read their own local copy.
     */
    private M3u8Bean m3u8Bean;
    // 存储待处理的任务
    public List<M3u8DownloadTaskBean> downloadTaskQueue = Collections.synchronizedList(new ArrayList<M3u8DownloadTaskBean>());

    /**
     * Gate for addToQueue: while true no head task is started. It is cleared on pause, resume,
     * completion, failure and deletion.
     */
    private boolean downloading = false; // 是否正在执行下载任务
    /**
     * Read by each segment runnable before it starts, so raising it makes queued segments return
     * without work; it also hides 1001, 1003 and 1004 reports and is required for 1002 to act.
     */
    private boolean paused = false; // 是否暂停下载
    /**
     * Key passed to FileNameUtils.encode for segment file names; when encoding throws, the segment
     * URL is used as the name instead.
     */
    private String encryptKey = null; // 加密密钥
    /**
     * Pool that runs segment runnables; addToQueue creates it when absent or shut down, so after
     * deleteTask or onDestroy shut it down the next addToQueue builds a fresh one.
     */
    private ExecutorService executor;
    /**
     * Segments finished for the current task, counting both downloaded files and files already on
     * disk; completion is declared when it equals the playlist's segment count.
     */
    private AtomicInteger completedTsCount = new AtomicInteger(0);
    /**
     * Size of the most recently finished segment file, written by whichever pool thread finished
     * last.
     */
    private volatile long itemFileSize = 0L;
    private volatile long totalFileSize = 0L;
    /**
     * Running byte total since the service started, never reset between tasks; pool threads add
     * each chunk read and the timer derives speed from its growth.
     */
    private volatile long downloadedBytes = 0L;
    /**
     * Value of downloadedBytes at the last tick that saw growth; e.g. 500000 then 800000 bytes
     * gives a speed of 300000 bytes per 1500 ms tick.
     */
    long lastDownloadedBytes = 0L;

    @Override
    public void onCreate() {
        super.onCreate();
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, "channel_download")
                .setSmallIcon(R.drawable.ic_download)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon_small))
                .setOngoing(false)
                .setContentTitle(getString(R.string.txt_download_center))
                .setContentText(getString(R.string.downloading))
                .setContentIntent(intent)
                .build();
        // Promotes the service to the foreground at once, which Android requires for a service
        // doing long work in the background; the notification uses the download channel id.
        startForeground(notificationId, notification);
        LogUtil.debug("DownloadBookService 开启通知栏");
        // Rebuilds the known task list from database records so tasks saved in earlier runs appear
        // to the UI.
        downloadTaskList = loadTasks();
        // The handler must exist before any notifyState call, since every callback except timer
        // ticks is posted through it.
        handler = new Handler(getMainLooper());
        // 接收删除任务事件
        addDisposable(EventBus.getInstance().toObservable(DeleteTaskEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((deleteTaskEvent) -> {
                    // A delete is refused while a task with the same URL is still in the pending
                    // queue; tasks are matched by URL rather than identity because the event
                    // carries its own task object.
                    boolean isDelete = true;
                    for (M3u8DownloadTaskBean knownTask : downloadTaskQueue) {
                        if (knownTask.getUrl().equals(deleteTaskEvent.task.getUrl())) {
                            isDelete = false;
                            break;
                        }
                    }
                    if (isDelete) {
                        // Removes every entry with that URL, so duplicate entries all go.
                        Iterator<M3u8DownloadTaskBean> iterator = downloadTaskList.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getUrl().equals(deleteTaskEvent.task.getUrl())) {
                                iterator.remove();
                            }
                        }
                    }
                    // The reply is posted in both cases so the requester learns whether the task
                    // was removed.
                    EventBus.getInstance().post(new DeleteResponseEvent(isDelete, deleteTaskEvent.task));
                }));
    }

    /**
     * Static entry point: ignores null arguments, saves the task's id, name and poster before
     * starting the service so loadTasks can restore it later, then sends the task as a
     * serializable extra under the addDownload action.
     */
    public static void startDownload(Context context, M3u8DownloadTaskBean taskBean) {
        if (context == null || taskBean == null) {
            return;
        }
        Intent intent = new Intent(context, M3U8DownloadService.class);
        intent.setAction("addDownload");
        intent.putExtra("downloadVideo", taskBean);
        LogUtil.debug("DownloadBookService 启动服务" + taskBean.getName());
        M3U8dbManager.getInstance(context).downingDao().insert(new M3u8DownloadingInfo(taskBean.getTaskId(), taskBean.getName(), taskBean.getImgPoster()));
        context.startService(intent);
    }

    /**
     * Replaces downloadTaskList with a fresh list built from database records, so tasks added only
     * in memory and their live state are not carried over; a record whose id yields an empty URL
     * is skipped, and restored tasks carry only URL, id, poster and name.
     */
    public List<M3u8DownloadTaskBean> loadTasks() {
        downloadTaskList = new ArrayList<>();
        // 获取用户的下载记录。
        List<M3u8DownloadingInfo> list = M3U8dbManager.getInstance(this).downingDao().getAll();
        if (list != null && list.size() > 0) {
            // 遍历下载记录，生成下载任务。
            for (M3u8DownloadingInfo info : list) {
                String url = UrlUtils.fromTaskId(info.getTaskId());
                if (!url.isEmpty()) {
                    M3u8DownloadTaskBean taskBean = new M3u8DownloadTaskBean(
                            url);
                    taskBean.setTaskId(info.getTaskId());
                    taskBean.setImgPoster(info.getTaskPoster());
                    taskBean.setName(info.getTaskName());
                    downloadTaskList.add(taskBean);
                }
            }
        }
        return downloadTaskList;
    }

    @Override
    public void onDestroy() {
        // 取消定时任务
        if (timer != null) {
            // Stops progress ticks before the pool is shut down, so no onProgress call follows
            // destruction.
            timer.cancel();
            timer = null;
        }
        // 关闭线程池
        shutdownExecutor(executor);
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and all of them act on this same service instance and its
        // shared flags.
        return new DownloadBinder();
    }

    /**
     * Its methods run on the caller's thread and touch the same flags and queue as the pool
     * threads.
     */
    class DownloadBinder extends Binder implements DownloadControl {
        @Override
        public List<M3u8DownloadTaskBean> getTaskList() {
            // Reloads from the database on each call, replacing the service's own known list, and
            // returns a read-only view of it.
            return Collections.unmodifiableList(M3U8DownloadService.this.loadTasks());
        }

        @Override
        public void setOnDownloadListener(DownloadListener listener) {
            // Only one listener is kept; a later call replaces the earlier one.
            M3U8DownloadService.this.listener = listener;
        }

        @Override
        public void togglePause(String taskId, String imageUrl, String name) {
            // The task is looked up in the pending queue by the URL derived from the id; imageUrl
            // and name are not read. State 2 means downloading and 5 means paused, as notifyState
            // assigns them.
            String downloadUrl = UrlUtils.fromTaskId(taskId);
            for (M3u8DownloadTaskBean task : downloadTaskQueue) {
                // 暂停下载。
                if (downloadUrl.equals(task.getUrl()) && task.getState() == 2) {
                    // paused must be raised before notifyState because 1002 acts only when it is
                    // true; segment runnables still queued then return without downloading, while
                    // ones already reading keep going.
                    paused = true;
                    downloading = false;
                    notifyState(task, 1002, "暫停載入");
                    break;
                }
                // 开始下载
                else if (downloadUrl.equals(task.getUrl()) && task.getState() == 5) {
                    // Both flags are cleared, then a bare task is passed so addToQueue reaches its
                    // restart step, which starts the queue head again; segments already on disk
                    // then count as finished without a new download.
                    paused = false;
                    downloading = false;
                    if (!downloadUrl.isEmpty()) {
                        addToQueue(new M3u8DownloadTaskBean());
                    }
                    break;
                }
            }

        }

        @Override
        public void deleteTask(String url) {
            for (M3u8DownloadTaskBean task : downloadTaskQueue) {
                if (!url.equals(task.getUrl())) continue;
                // paused is raised first so pending runnables bail out, the pool is shut down
                // (running ones get shutdownNow's interrupt if they outlast a second), and 1005
                // then removes the task and starts the next head.
                paused = true;
                shutdownExecutor(executor);
                notifyState(task, 1005, "删除任务");
                break;
            }
        }

    }

    /**
     * Operations the UI uses through the binder to list tasks, delete, pause or resume one, and
     * register the listener.
     */
    public interface DownloadControl {
        List<M3u8DownloadTaskBean> getTaskList();

        void deleteTask(String url);

        void togglePause(String taskId, String imageUrl, String name);

        void setOnDownloadListener(DownloadListener listener);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops undelivered callbacks and the listener so no UI is called after unbinding;
        // returning true makes the system call onRebind on the next bind.
        handler.removeCallbacksAndMessages(null);
        listener = null;
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "addDownload":
                        M3u8DownloadTaskBean taskBean = (M3u8DownloadTaskBean) intent.getSerializableExtra("downloadVideo");
                        // A task reported as already complete is not queued again; any other task
                        // goes to addToQueue.
                        if (!handleCompletedTask(taskBean)) {
                            addToQueue(taskBean);
                        }
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true when the incoming task already has state 3 and a known task shares its URL;
     * e.g. a state-3 task with no matching URL in the list returns false and is queued.
     */
    private boolean handleCompletedTask(M3u8DownloadTaskBean downloadTask) {
        boolean completed = false;
        for (M3u8DownloadTaskBean task : downloadTaskList) {
            if (!task.getUrl().equals(downloadTask.getUrl()) || downloadTask.getState() != 3)
                continue;
            completed = true;
            notifyState(downloadTask, 3, "下載完成");
        }
        return completed;
    }

    private void addToQueue(M3u8DownloadTaskBean downloadTask) {
        // A new pool is made only when none is left running: 40 threads on Wi-Fi, one thread
        // otherwise.
        if (executor == null || executor.isShutdown()) {
            if (NetworkUtils.isWifi(this))
                executor = Executors.newFixedThreadPool(40);
            else
                executor = Executors.newSingleThreadExecutor();
        }
        // A task with an empty URL skips both adds and only reaches the start check below;
        // contains relies on the bean's equals, so adding an equal task twice keeps one entry in
        // each list.
        if (!TextUtils.isEmpty(downloadTask.getUrl())) {
            if (!downloadTaskList.contains(downloadTask)) {
                this.downloadTaskList.add(downloadTask);
            }
            LogUtil.debug("addToExecutor mDownloadTaskList add: " + downloadTask.getName());
            LogUtil.debug("addToExecutor mDownloadTaskList size=" + this.downloadTaskList.size());
            if (!downloadTaskQueue.contains(downloadTask)) {
                this.downloadTaskQueue.add(downloadTask);
            }
            LogUtil.debug("addToExecutor DownloadTaskQueue add: " + downloadTask.getName());
            LogUtil.debug("addToExecutor DownloadTaskQueue size=" + this.downloadTaskQueue.size());
        }
        // One task runs at a time: the queue head starts when nothing is downloading, and it stays
        // in the queue until 1003 or 1005 removes it, so after a 1004 failure the next call
        // restarts the same head.
        if (downloadTaskQueue.size() > 0 && !downloading) {
            // Reset before startTask so the previous task's segment count does not carry over.
            completedTsCount = new AtomicInteger(0);// 当前已下载ts文件的数量
            downloading = true;
            startTask(downloadTaskQueue.get(0));// 取序列中的首个任务执行下载。
        }
    }

    private void startTask(final M3u8DownloadTaskBean task) {
        notifyState(task, 1000, "开始下载");
        task.setState(2);
        // Playlist fetching and setup run on an io thread; the emitter never emits or completes,
        // so only an IOException from parsing reaches the error consumer.
        addDisposable(Observable.create((ObservableEmitter<Object> emitter) -> {
            try {
                // 解析M3U8后，准备存储目录，开始下载。
                M3u8Bean m3u8bean = M3u8Utils.parse(task.getUrl());
                // Stored in the field for notifySuccess; the runnables below keep using the local
                // variable.
                m3u8Bean = m3u8bean;
                // ensureExternalDirs needs API 19, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ensureExternalDirs();
                }

                String dirPath = M3u8Utils.getDirPath(task.getUrl());
                File dirFile = new File(dirPath);
                try {
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                } catch (Exception e) {
                    TraceLog.error(e.getMessage());
                }
                TraceLog.debug("executor is shutDown ! Downloading !");
                Log.e("getstaskis", "yes");
                // Segment URLs are resolved against this base path through obtainFullUrl.
                String baseUrl = m3u8bean.getBasePath();
                // The timer ticks at once and then every 1500 ms until 1002, 1003, 1005 or the next
                // task's start cancels it.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // Speed changes only when bytes grew since the last tick, so a stall
                            // keeps showing the previous speed; onProgress still fires each tick,
                            // on the timer thread rather than the main thread.
                            if (downloadedBytes - lastDownloadedBytes > 0) {
                                task.setSpeed(downloadedBytes - lastDownloadedBytes);
                                lastDownloadedBytes = downloadedBytes;
                            }
                            listener.onProgress(task, task.getUrl());
                        }
                    }
                }, 0, 1500);
                // One runnable per segment, all submitted at once: the 40-thread pool downloads up
                // to 40 segments in parallel, while the single-thread executor runs them one after
                // another in playlist order.
                for (M3U8Ts ts : m3u8bean.getTsList()) {
                    Runnable runnable = () -> {
                        int tsResultCode = 0; // this segment's own result
                        // Checked only when the runnable starts; a segment already reading is not
                        // stopped by a pause.
                        if (paused) {
                            LogUtil.debug("在runnable里");
                            return;
                        }
                        String fname = null;
                        try {
                            fname = FileNameUtils.encode(encryptKey, ts.obtainEncodeTsFileName());
                        } catch (Exception e) {
                            fname = ts.getUrl();
                        }
                        File fi = new File(dirFile + File.separator + fname);
                        // Rejects names that resolve outside the task directory, for example one
                        // containing ../, and reports it as a resource or network error.
                        if (!isInsideDir(dirFile, fi)) {
                            tsResultCode = -1;
                            notifyState(
                                    task, 1004, "資源或網絡異常");
                            return;
                        }
                        // An existing file counts as finished, so a resumed or restarted task
                        // skips segments saved earlier.
                        if (fi.exists()) {
                            completedTsCount.incrementAndGet();
                            itemFileSize = fi.length();

                            ts.setFileSize(
                                    itemFileSize);

                            task.totalTs = m3u8bean.getTsList()
                                    .size();
                            notifyState(
                                    task, 1001, " 本地已经存在的i = " + m3u8bean.getTsList()
                                            .indexOf(ts));
                        } else { // 网络下载
                            byte[] buf = null;
                            try {
                                // Buffers come from a shared blocking pool and are returned in
                                // finally; take waits while all are lent out, and on interrupt a
                                // fresh 40 KB buffer is used, which finally then puts into the
                                // pool as well.
                                buf = Constant.BLOCKING_QUEUE.take();
                            } catch (InterruptedException e) {
                                buf = new byte[1024 * 40];
                            }
                            InputStream is = null;
                            FileOutputStream fos = null;
                            try {
                                URL url = new URL(ts.obtainFullUrl(baseUrl));
                                LogUtil.debug("full m3u8 url " + ts.obtainFullUrl(baseUrl));
                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                // 10 s to connect and up to 30 minutes for each read.
                                urlConnection.setConnectTimeout(10000);
                                urlConnection.setReadTimeout(1800000);
                                // Only a 200 reply writes the file; any other code marks the
                                // segment failed.
                                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    is = urlConnection.getInputStream();
                                    fos = new FileOutputStream(fi);
                                    int len = 0;
                                    while ((len = is.read(buf)) != -1) {
                                        // Inside a lambda this is the service, so all segment
                                        // threads share one lock and no additions to the counter
                                        // are lost.
                                        synchronized (this) {
                                            downloadedBytes += len;
                                        }
                                        fos.write(buf, 0, len);
                                    }
                                    fos.flush();
                                    tsResultCode = 0;
                                } else {
                                    LogUtil.debug(String.valueOf(urlConnection.getResponseCode()));
                                    tsResultCode = -1;
                                }
                            } catch (Exception e) {
                                LogUtil.error("e.toString()"+e.toString()+" msg "+e.getMessage());
                                tsResultCode = -1;
                            } finally {
                                try {
                                    if (is != null) is.close();
                                    if (fos != null) fos.close();
                                    Constant.BLOCKING_QUEUE.put(buf);
                                } catch (IOException | InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The playlist size is written on each success so the progress
                            // callback can show finished out of total segments.
                            if (tsResultCode == 0) {
                                task.totalTs = m3u8bean.getTsList()
                                        .size();

                                completedTsCount.incrementAndGet();
                                itemFileSize = fi.length();

                                ts.setFileSize(
                                        itemFileSize);

                                notifyState(
                                        task, 1001, " 下载完成的i = " + m3u8bean.getTsList()
                                                .indexOf(ts));
                            }
                        }

                        // Completion needs this segment to succeed and the shared count to reach
                        // the playlist size; e.g. with 120 segments the 1003 report fires once a
                        // successful segment reads the count as 120.
                        if (tsResultCode == 0 && completedTsCount.get() == m3u8bean.getTsList()
                                .size()) {
                            notifyState(
                                    task, 1003, "下載完成");
                        } else {
                            // Each failed segment reports 1004 on its own, so several failures
                            // give several error callbacks while the remaining segments keep
                            // running.
                            switch (tsResultCode) {
                                case -1:
                                    notifyState(
                                            task, 1004, "資源或網絡異常");
                            }
                        }
                    };
                    executor.submit(runnable);
                }
                try {
                    // The local playlist is written right after submitting, while segments are
                    // still downloading; its path and directory are stored on the shared m3u8Bean
                    // field.
                    File m3u8File = M3u8Utils.createLocalM3u8(new File(dirPath), "local.m3u8", m3u8Bean);
                    m3u8Bean.setM3u8FilePath(
                            m3u8File.getPath());
                    m3u8Bean.setDirFilePath(
                            dirPath);
                    m3u8Bean.getFileSize();

                } catch (
                        IOException e) {
                    e.printStackTrace();
                }
            } catch (
                    IOException e) {
                e.printStackTrace();
                // tryOnError skips delivery instead of raising when the stream was already
                // disposed.
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                            // Nothing is ever emitted, so this consumer has no work to do.
                            @Override
                            public void accept(Object o) throws Exception {
                            }
                        }

                , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                // Parse failures reach the listener as a resource or network
                                // error, through notifyState on the main thread.
                                handleError(e);
                            }

                            public void handleError(Throwable e) throws Exception {
                                notifyState(task, 1004, "資源或網絡異常");
                            }
                        }

                ));
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the separator is appended so
     * a sibling such as /data/app10 does not pass as inside /data/app1, and an IOException counts
     * as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * getExternalFilesDirs creates the app's external files directories on the mounted volumes;
     * its returned array is not used.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void ensureExternalDirs() {
        try {
            // make external dir include sdcard
            StorageHelper.getContext().getExternalFilesDirs(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * State machine for one task, with codes 1000 start, 1001 segment done, 1002 pause, 1003 all
     * done, 1004 failure and 1005 delete. It runs on whichever thread reports, changes flags and
     * task state at once, and posts the listener call with the list position taken on entry, -1
     * when the task is not in the list.
     */
    private void notifyState(M3u8DownloadTaskBean task, int state, String errorMsg) {
        int pos = downloadTaskList.indexOf(task);
        switch (state) {
            case 1000:
                handler.post(() -> notifyStart(pos, task));
                break;
            case 1001:
                if (paused)
                    break;
                task.setState(2);
                // The count is captured now so the posted callback shows this moment's value
                // rather than a later one.
                int curTs = completedTsCount.get();
                handler.post(() -> notifyDownloading(pos, task, curTs));

                LogUtil.debug(
                        "onDownloading pos: " + pos + " task:" + task.getName() + " totalFileSize: " + totalFileSize + " itemFileSize: " + itemFileSize + " totalTs: " + task.totalTs + " curTs: " + completedTsCount.get() + errorMsg + "url:" + task.getUrl());
                break;
            case 1003:
                if (paused)
                    break;
                // Stops the timer, drops the task from the queue and starts the next head before
                // posting success; state 3 is set only after addToQueue has already marked the
                // next task as 2.
                if (timer != null) {
                    timer.cancel();
                }
                downloadTaskQueue.remove(task);
                downloading = false;
                addToQueue(new M3u8DownloadTaskBean());
                task.setState(3);
                handler.post(() -> notifySuccess(pos, task));
                break;
            case 1004:
                // downloading is cleared even while paused, so a later addToQueue can restart the
                // head; only the error report is held back during a pause.
                downloading = false;
                if (paused)
                    break;
                task.setState(4);
                handler.post(() -> notifyError(pos, errorMsg, task));
                break;
            case 1002:
                // Acts only after togglePause has raised paused.
                if (!paused)
                    break;
                if (timer != null) {
                    timer.cancel();
                }
                task.setState(5);
                handler.post(() -> notifyPause(pos, task));
                break;
            case 1005:
                if (timer != null) {
                    timer.cancel();
                }
                if (downloadTaskQueue != null && downloadTaskQueue.size() > 0) {
                    downloadTaskQueue.remove(task);
                }
                // paused is cleared before addToQueue so the next head's segments are not skipped;
                // deleteTask shut the pool down, so addToQueue builds a new one.
                paused = false;
                downloading = false;
                addToQueue(new M3u8DownloadTaskBean());
                handler.post(() -> notifyDelete(pos, task));
                break;
        }
    }

    /**
     * Each notify helper runs on the main thread through the handler and does nothing when no
     * listener is bound.
     */
    private void notifyStart(int pos, M3u8DownloadTaskBean downloadTask) {
        if (listener != null)
            listener.onStartDownload(pos, downloadTask,
                    downloadTask.getUrl());
    }

    private void notifyDownloading(int pos, M3u8DownloadTaskBean downloadTask, int curTs) {
        if (listener != null)
            listener.onDownloading(pos, downloadTask, totalFileSize, itemFileSize, downloadTask.totalTs,
                    curTs, downloadTask.getUrl());
    }

    private void notifySuccess(int pos, M3u8DownloadTaskBean downloadTask) {
        if (listener != null)
            listener.onSuccess(pos, m3u8Bean,
                    downloadTask.getUrl());
    }

    private void notifyError(int pos, String errorMsg, M3u8DownloadTaskBean downloadTask) {
        if (listener != null)
            listener.onError(pos, errorMsg, downloadTask.getUrl());
    }

    private void notifyPause(int pos, M3u8DownloadTaskBean downloadTask) {
        if (listener != null)
            listener.onPause(pos, downloadTask,
                    downloadTask.getUrl());
    }

    private void notifyDelete(int pos, M3u8DownloadTaskBean downloadTask) {
        if (listener != null)
            listener.onDelete(pos, downloadTask, downloadTask.getUrl());
    }

    /**
     * A plain shutdown first, then up to two rounds of shutdownNow, each round preceded by a
     * one-second wait; an interrupt while waiting forces shutdownNow and restores the thread's
     * interrupt flag, and the caller is blocked for up to about two seconds.
     */
    void shutdownExecutor(ExecutorService executor) {
        if (executor == null)
            return;
        executor.shutdown();
        try {
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                LogUtil.debug("线程池没有关闭");
                // 取消当前执行的任务
                executor.shutdownNow();
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    LogUtil.debug("线程池没有关闭");
                    // 取消当前执行的任务
                    executor.shutdownNow();
                }
            }
        } catch (InterruptedException ie) {
            // (重新)当前线程中断
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
