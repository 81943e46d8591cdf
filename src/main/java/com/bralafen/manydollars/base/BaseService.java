/*
 * Base for services that owns a CompositeDisposable: subclasses register Rx subscriptions with
 * addDisposable, and all of them are disposed when the service is destroyed.
 */
package com.bralafen.manydollars.base;

import android.app.Service;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseService extends Service {
    private final CompositeDisposable disposables = new CompositeDisposable();

    protected void addDisposable(Disposable d) {
        disposables.add(d);
    }

    @Override
    public void onDestroy() {
        // Disposed before super.onDestroy, so subscriptions stop before the service finishes
        // tearing down.
        disposables.dispose();
        super.onDestroy();
    }
}
