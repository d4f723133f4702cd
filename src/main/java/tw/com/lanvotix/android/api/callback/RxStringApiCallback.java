/*
 * Sends raw-text and primitive success responses into the parse-then-view pipeline, synchronous or
 * asynchronous.
 */
package tw.com.lanvotix.android.api.callback;

public abstract class RxStringApiCallback extends RxApiCallback<String> {
    @Override
    public void onSuccess(String data) {
        if (isSync) {
            register(getSyncObs(data));
        } else {
            register(getAsyncObs(data));
        }
    }
}
