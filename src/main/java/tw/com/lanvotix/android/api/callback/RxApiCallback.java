/*
 * Passes a successful result through RxJava in two steps: onDataParse, then onViewSetting. The
 * three consumers are built once in the constructor. In sync mode both steps run on the calling
 * thread. Otherwise parsing runs on the computation scheduler and the view step on the Android
 * main thread. An error thrown in either step reaches onFailure wrapped in an Exception. In async
 * mode, ApiCallback's onFinish fires as soon as onSuccess returns, which is before these steps
 * run.
 */
package tw.com.lanvotix.android.api.callback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import tw.com.lanvotix.android.util.DevLog;

public abstract class RxApiCallback<R> extends ApiCallback {

    /**
     * Read by the subclasses' onSuccess to choose between getSyncObs and getAsyncObs; it defaults
     * to async.
     */
    protected boolean isSync = false;
    private CompositeDisposable compositeDisposable;
    private Consumer<R> parser;
    private Consumer<Object> consumer;
    private Consumer<Throwable> error;

    public RxApiCallback() {
        super();
        init();
    }

    private void init(){

        parser = new Consumer<R>() {
            @Override
            public void accept(R result) throws Exception {
                onDataParse(result);
            }
        };

        consumer = new Consumer<Object>() {
            @Override
            public void accept(Object result) throws Exception {
                onViewSetting();
            }
        };

        error = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                DevLog.d("accept: ");
                onFailure(new Exception(throwable));
            }
        };
    }

    public void setCompositeDisposable(CompositeDisposable compositeDisposable) {
        this.compositeDisposable = compositeDisposable;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    /**
     * Blocks until both steps have run, so they finish before ApiCallback calls onFinish.
     */
    protected Disposable getSyncObs(R r) {
        return Observable.just(r)
                .doOnNext(parser)
                .subscribe(consumer, error);
    }

    /**
     * The first observeOn moves parsing off the caller's thread, and the second returns to the
     * main thread for the view step.
     */
    protected Disposable getAsyncObs(R r) {
        return Observable.just(r)
                .observeOn(Schedulers.computation())
                .doOnNext(parser)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, error);
    }

    public Consumer getConsumerParser(){
        return parser;
    }

    public Consumer getConsumer(){
        return consumer;
    }

    public Consumer getConsumerError(){
        return error;
    }

    public abstract void onDataParse(R r);

    public abstract void onViewSetting();

    /**
     * Without a CompositeDisposable the subscription is not kept, so nothing here can cancel it
     * later.
     */
    protected void register(Disposable disposable) {
        if (compositeDisposable != null && disposable != null) {
            compositeDisposable.add(disposable);
        }
    }
}
