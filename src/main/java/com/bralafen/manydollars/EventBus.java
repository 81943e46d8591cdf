/*
 * Process-wide publish/subscribe bus: post hands any object to one subject, and toObservable gives
 * subscribers only the events of one class.
 */
package com.bralafen.manydollars;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class EventBus {
    private static final EventBus INSTANCE = new EventBus();
    /**
     * Serialized so post may be called from several threads at once; a PublishSubject gives each
     * subscriber only events posted after it subscribed, with no replay.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object o) {
        bus.onNext(o);
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        return bus.ofType(type);
    }
}
