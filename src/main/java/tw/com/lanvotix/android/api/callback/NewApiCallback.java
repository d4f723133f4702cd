/*
 * Handles APIs whose body is {"data":{...}} or {"error":{...}}. The body must parse as a JSON
 * object; if it doesn't, the response is sent through onApiFailure. An object "data" goes to
 * onSuccess. An "error" value is parsed into ApiErrorObj with the raw body attached, may show a
 * toast, and then goes to onError. Unlike ApiCallback, there is no release flag and no locking, so
 * every response is dispatched.
 */
package tw.com.lanvotix.android.api.callback;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import tw.com.lanvotix.android.api.response.ApiErrorObj;
import tw.com.lanvotix.android.util.DevLog;
import tw.com.lanvotix.android.util.ToastCompat;

/**
 * 回應格式為data/error的API使用的callback
 */
public abstract class NewApiCallback implements IApiCallback {

    // 本次是否為靜默處理
    private final boolean isSilent;

    public NewApiCallback(boolean isSilent) {
        this.isSilent = isSilent;
    }

    public NewApiCallback() {
        this.isSilent = false;
    }

    @Override
    public void onApiResponse(Context context, String response) {
        DevLog.d("onSuccess: " + response);
        JsonParser parser = new JsonParser();
        JsonObject jsonData;
        // A body that is not a JSON object, such as an HTML error page, is a failure.
        try {
            JsonElement element = parser.parse(response);
            // getAsJsonObject throws for arrays, primitives and JSON null; the catch below turns
            // that into a failure.
            jsonData = element.getAsJsonObject();
        } catch (RuntimeException e) {
            // onApiFailure runs onFailure and then onFinish, and the return prevents a second
            // onFinish.
            onApiFailure(e);
            return;
        }
        // An object "data" is checked first, so a body with both fields counts as success. A body
        // with neither, or with a null "data" and no "error", only triggers onFinish.
        if (jsonData.has("data") && jsonData.get("data").isJsonObject()) {
            onSuccess(jsonData.getAsJsonObject("data"));
        } else if (jsonData.has("error")) {
            ApiErrorObj obj;
            try {
                obj = new Gson().fromJson(jsonData.get("error"), ApiErrorObj.class);
                // The full raw response is attached, not just the "error" part.
                obj.setSourceData(response);
                if (!isSilent && obj.canBeShown()) {
                    showErrorToast(context, obj);
                }
            } catch (JsonSyntaxException e) {
                // If Gson rejects the error value, a fresh ApiErrorObj carrying only the raw body
                // is used instead, and no toast is shown.
                obj = new ApiErrorObj();
                obj.setSourceData(response);
            }
            onError(obj);
        }
        onFinish();
    }

    @Override
    public void onApiFailure(Exception exception) {
        DevLog.d("onFailure: " + exception);
        onFailure(exception);
        onFinish();
    }

    @Override
    public boolean isSilent() {
        return isSilent;
    }

    public void onFinish() {
    }

    protected void showErrorToast(final Context context, final ApiErrorObj apiErrorObj) {
        try {
            // Same threading rule as ApiCallback: by default the toast is posted to the main
            // looper unless isHandleThread is overridden to return true.
            if (isHandleThread()) {
                ToastCompat.makeText(context, apiErrorObj.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                final String errorMessage = apiErrorObj.getMessage();
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isHandleThread() {
        return false;
    }

    public void onError(ApiErrorObj error) {
    }

    public void onFailure(Exception exception) {

    }

    public void onSuccess(JsonObject dataObj) {

    }
}
