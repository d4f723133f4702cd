/*
 * Runs one process-wide event bus over two RxRelay relays. post reaches only current subscribers.
 * postSticky also replays the latest object to each new subscriber. The typed observables filter
 * with ofType. Both relays are serialized, so posts from several threads reach subscribers one at
 * a time.
 */
package tw.com.lanvotix.android.event;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;

public class BahaRxBus {

    private final Relay<Object> mBus = PublishRelay.create().toSerialized();
    /**
     * The sticky relay holds one latest object across all types. A later sticky post of any type
     * replaces it, so a subscriber to type A gets nothing on subscribe if the latest object is of
     * type B.
     */
    private final Relay<Object> mBusSticky = BehaviorRelay.create().toSerialized();

    private static volatile BahaRxBus instance;

    /**
     * Holder's class initialization creates BUS once. The double-checked block then only caches
     * that same object in instance.
     */
    public static BahaRxBus getDefault() {
        if (instance == null) {
            synchronized (BahaRxBus.class) {
                if (instance == null) {
                    instance = Holder.BUS;
                }
            }
        }
        return instance;
    }

    public void post(Object o) {
        mBus.accept(o);
    }

    public void postSticky(Object o) {
        mBusSticky.accept(o);
    }

    public <T> Observable<T> toObservable(Class<T> cls) {
        return mBus.ofType(cls);
    }

    /**
     * Example: after postSticky(new LoginCancel()), a new subscriber to LoginCancel.class receives
     * that object at once.
     */
    public <T> Observable<T> toObservableSticky(Class<T> cls) {
        return mBusSticky.ofType(cls);
    }

    public Observable<Object> toObservable() {
        return mBus;
    }

    public Observable<Object> toObservableSticky() {
        return mBusSticky;
    }

    public boolean hasObservers() {
        return mBus.hasObservers();
    }

    public boolean hasObserversSticky() {
        return mBusSticky.hasObservers();
    }

    private static class Holder {
        private static final BahaRxBus BUS = new BahaRxBus();
    }
}
