/*
 * Sends each successful JSON object into the parse-then-view pipeline, synchronously when isSync
 * is set.
 */
package tw.com.lanvotix.android.api.callback;

import com.google.gson.JsonObject;

public abstract class RxObjApiCallback extends RxApiCallback<JsonObject> {

    @Override
    public void onSuccess(JsonObject dataObj) {
        if (isSync) {
            register(getSyncObs(dataObj));
        } else {
            register(getAsyncObs(dataObj));
        }
    }
}
