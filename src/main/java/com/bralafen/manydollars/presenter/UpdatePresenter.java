/*
 * Runs the update check for one view. checkUpdate fetches and parses on an IO thread, then on the
 * main thread calls exactly one of loadDone, loadEmpty or showError, always followed by complete.
 * attachView must come before checkUpdate, since the callbacks use the view directly; detachView
 * clears the view and disposes the pending check.
 */
package com.bralafen.manydollars.presenter;

import android.content.Context;

import com.bralafen.manydollars.R;
import com.bralafen.manydollars.model.dto.UpdateDto;
import com.bralafen.manydollars.view.contract.MainContract;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.inject.Inject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class UpdatePresenter {

    private final Context context;
    private MainContract.View2 view;
    /**
     * Holds only the latest check; a second checkUpdate replaces it, so detachView disposes only
     * that one.
     */
    Disposable disposable;

    @Inject
    public UpdatePresenter(Context context) {
        this.context = context;
    }

    public void attachView(MainContract.View2 view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Asks the server off the main thread for a release newer than this app's version code.
     */
    public void checkUpdate() {
        disposable = Observable.fromCallable(this::fetch)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.getData() != null) {
                        view.loadDone(result);
                    } else {
                        view.loadEmpty();
                    }
                    view.complete();
                }, e -> {
                    view.showError();
                    view.complete();
                });
    }

    private UpdateDto fetch() throws Exception {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        // The app's version code goes in the query so the server can judge whether a newer release
        // exists, e.g. version code 12 appends "update?versionCode=12" to server_url.
        URL url = new URL(context.getString(R.string.server_url) + "update?versionCode=" + versionCode);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // getInputStream throws on an HTTP error status, which ends in showError like any other
        // failure; disconnect runs either way.
        try (InputStream in = conn.getInputStream()) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // body as one token; an empty body makes next() throw, which also ends in showError.
            return UpdateDto.fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            conn.disconnect();
        }
    }
}
