/*
 * Sends each successful JSON array into the parse-then-view pipeline, synchronously when isSync is
 * set.
 */
package tw.com.lanvotix.android.api.callback;

import com.google.gson.JsonArray;

public abstract class RxArrayApiCallback<T> extends RxApiCallback {

    @Override
    public void onSuccess(JsonArray dataArr) {
        if (isSync) {
            register(getSyncObs(dataArr));
        } else {
            register(getAsyncObs(dataArr));
        }
    }
}
