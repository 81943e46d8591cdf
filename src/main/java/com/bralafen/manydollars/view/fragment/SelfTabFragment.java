/*
 * Lists the download service's tasks, one text row each: tapping a row toggles pause and a long
 * press asks for deletion. onCreateView binds M3U8DownloadService, and once it connects the
 * fragment registers as its DownloadListener and fills the list from getTaskList. Later callbacks
 * update or remove rows by URL. A long press posts a DeleteTaskEvent, and the DeleteResponseEvent
 * that answers it either removes the row or cancels the task through control. onDestroyView must
 * undo the binding, the listener, the pending posts and the subscription, which onCreateView sets
 * up again for every new view.
 */
package com.bralafen.manydollars.view.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bralafen.manydollars.EventBus;
import com.bralafen.manydollars.R;
import com.bralafen.manydollars.bean.DeleteResponseEvent;
import com.bralafen.manydollars.bean.DeleteTaskEvent;
import com.bralafen.manydollars.bean.M3u8Bean;
import com.bralafen.manydollars.bean.M3u8DownloadTaskBean;
import com.bralafen.manydollars.db.M3U8dbManager;
import com.bralafen.manydollars.service.M3U8DownloadService;
import com.bralafen.manydollars.view.activity.LoginActivity;
import com.bralafen.manydollars.view.download.DownloadListener;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * 我的：下載中心。點擊暫停/繼續，長按刪除。
 */
public class SelfTabFragment extends Fragment implements DownloadListener, ServiceConnection {
    /**
     * Null until onServiceConnected, and again after onServiceDisconnected or onDestroyView.
     */
    M3U8DownloadService.DownloadControl control;
    // rows.get(i) shows tasks.get(i); a task is found by its URL (beans are equal by URL)
    private final List<M3u8DownloadTaskBean> tasks = new ArrayList<>();
    private final List<String> rows = new ArrayList<>();
    /**
     * Runs Timer-thread progress ticks on the main thread; onDestroyView drops ticks still
     * waiting.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> adapter;
    private Disposable disposable;
    /**
     * Segments finished for the most recently reported task; it is shared by all rows and reset by
     * onStartDownload.
     */
    private int curTs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_self_tab, container, false);
        Context ctx = requireContext();
        view.findViewById(R.id.btn_login).setOnClickListener(v -> startActivity(new Intent(ctx, LoginActivity.class)));
        // The fragment instance and its lists outlive a destroyed view, so both lists are emptied
        // before the new adapter wraps them; list refills them once the service connects.
        tasks.clear();
        rows.clear();
        // The adapter wraps rows itself, so every change to rows needs notifyDataSetChanged.
        adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, rows);
        ListView listView = view.findViewById(R.id.lv_download);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, i, id) -> {
            M3u8DownloadTaskBean task = tasks.get(i);
            control.togglePause(task.getTaskId(), task.getImgPoster(), task.getName());
        });
        listView.setOnItemLongClickListener((parent, v, i, id) -> {
            EventBus.getInstance().post(new DeleteTaskEvent(tasks.get(i)));
            return true;
        });
        // A queued task is refused: it is cancelled, and onDelete removes it.
        disposable = EventBus.getInstance().toObservable(DeleteResponseEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(e -> tasks.contains(e.task))
                .subscribe(e -> {
                    if (e.isDelete) {
                        remove(e.task.getUrl());
                    } else {
                        control.deleteTask(e.task.getUrl());
                    }
                });
        // The service is created if needed; onServiceConnected arrives later on the main thread.
        ctx.bindService(new Intent(ctx, M3U8DownloadService.class), this, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only because the service's binder is its DownloadControl.
        control = (M3U8DownloadService.DownloadControl) service;
        control.setOnDownloadListener(this);
        list();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        control = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Tasks recorded while the tab was hidden (queued ones report nothing) show when it shows.
        if (!hidden && control != null) list();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is cleared before unbinding, so service callbacks stop reaching a fragment
        // without a view.
        if (control != null) control.setOnDownloadListener(null);
        control = null;
        requireContext().unbindService(this);
        main.removeCallbacksAndMessages(null);
        disposable.dispose();
    }

    private void list() {
        for (M3u8DownloadTaskBean task : control.getTaskList()) {
            // contains compares by URL, so tasks already listed are skipped and new ones get a row
            // with an empty state after the name.
            if (!tasks.contains(task)) show(task.getUrl(), task, "");
        }
    }

    private void show(String url, M3u8DownloadTaskBean task, String state) {
        // A bean built from the URL alone finds the row, because beans are equal by URL.
        int i = tasks.indexOf(new M3u8DownloadTaskBean(url));
        if (i < 0) {
            // onSuccess and onError pass no task, so they only update a row that already exists
            // and never add one.
            if (task == null) return;
            tasks.add(task);
            rows.add("");
            i = tasks.size() - 1;
        }
        // A row reads the task name, two spaces, then the state text.
        rows.set(i, tasks.get(i).getName() + "  " + state);
        adapter.notifyDataSetChanged();
    }

    private void remove(String url) {
        M3u8DownloadTaskBean task = new M3u8DownloadTaskBean(url);
        // The stored record is deleted by task id even when no row shows that URL.
        M3U8dbManager.getInstance(requireContext()).downingDao().delete(task.getTaskId());
        int i = tasks.indexOf(task);
        if (i >= 0) {
            tasks.remove(i);
            rows.remove(i);
            adapter.notifyDataSetChanged();
        }
    }

    private String progress(M3u8DownloadTaskBean task) {
        // speed is bytes per 1.5 s tick
        return getString(R.string.download_progress, curTs, task.totalTs, task.getSpeed() / 1536);
    }

    @Override
    public void onStartDownload(int pos, M3u8DownloadTaskBean task, String url) {
        curTs = 0;
        show(url, task, getString(R.string.downloading));
    }

    @Override
    public void onDownloading(int pos, M3u8DownloadTaskBean task, long totalFileSize, long itemFileSize, int totalTs, int curTs, String url) {
        // Kept so that later timer ticks, which carry no segment count, show the same number.
        this.curTs = curTs;
        show(url, task, progress(task));
    }

    @Override
    public void onProgress(M3u8DownloadTaskBean task, String url) {
        // Timer thread; a tick that lands after pause or done must not overwrite the row.
        main.post(() -> {
            // isAdded guards getString, which throws once the fragment is detached from its
            // context.
            if (task.getState() == 2 && isAdded()) show(url, task, progress(task));
        });
    }

    @Override
    public void onSuccess(int pos, M3u8Bean m3u8Bean, String url) {
        show(url, null, getString(R.string.download_done));
    }

    @Override
    public void onError(int pos, String errorMsg, String url) {
        show(url, null, getString(R.string.download_failed));
    }

    @Override
    public void onPause(int pos, M3u8DownloadTaskBean task, String url) {
        show(url, task, getString(R.string.download_paused));
    }

    @Override
    public void onDelete(int pos, M3u8DownloadTaskBean task, String url) {
        // A deleted task loses both its row and its stored record.
        remove(url);
    }
}
