/*
 * Parses an API response with Gson and dispatches it to overridable hooks. A JSON object with
 * "code" and "message" but no "captcha" is treated as an API error: it may show a toast and then
 * calls onError. Any other JSON goes to the onSuccess overload that matches its shape, and a body
 * that is not JSON goes to onSuccess(String). Both entry points run under the instance lock and
 * first check the release flag, so once release() is called, no hook fires for later responses.
 */
package tw.com.lanvotix.android.api.callback;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import tw.com.lanvotix.android.util.DevLog;
import tw.com.lanvotix.android.util.ToastCompat;

/**
 * 針對有使用API的任務統一的Callback Wrapper.<br>
 * 使用Gson解析回應並判斷表面上的錯誤狀態,<br>
 * 再針對處理後的結果丟給子類別.
 * <p>
 * 子類別繼承自此類別.
 */
public class ApiCallback implements IApiCallback {

    // 本次是否為靜默處理
    private final boolean isSilent;

    // 是否已釋放
    private volatile Boolean isRelease = false;

    /**
     * 預設建構元 為非靜默
     */
    public ApiCallback() {
        this.isSilent = false;
    }

    public ApiCallback(boolean isSilent) {
        this.isSilent = isSilent;
    }

    @Override
    public void onApiResponse(Context context, String response) {
        // The lock makes release() wait until any dispatch already in progress has finished.
        synchronized (this) {
            if (isRelease) {
                return;
            }
            JsonElement jsonData;
            try {
                DevLog.d("onApiResponse: " + response);
                jsonData = new JsonParser().parse(response);
            } catch (JsonSyntaxException jsonSyntaxException) {
                // After this the method returns at the null check below, so a non-JSON body gets
                // onSuccess(String) but no onFinish.
                onSuccess(response); // 有可能與json無關 純字串
                jsonData = null;
            } catch (Exception exception) {
                // Other parse exceptions go to onFailure, and the return also skips onFinish.
                onFailure(exception);
                return;
            }
            if (jsonData == null) {
                return;
            }
            ApiError apiError = checkIsApiError(jsonData);

            if (apiError == null) {
                // Primitives and JSON null go to the string branch, e.g. a body of 42 arrives as
                // "42" and a JSON string arrives without its quotes.
                if (jsonData.isJsonObject()) {
                    onSuccess(jsonData.getAsJsonObject());
                } else if (jsonData.isJsonArray()) {
                    onSuccess(jsonData.getAsJsonArray());
                } else {
                    // 既非物件也非陣列 此時以單純的字串丟出
                    onSuccess(jsonData.isJsonPrimitive() ? jsonData.getAsString() : jsonData.toString());
                }
            } else {
                // 判定是否要吐丟司
                if (!isSilent && apiError.canBeShown()) {
                    showErrorToast(context, apiError);
                }

                // onError is called even when the toast was suppressed by silent mode or an empty
                // message.
                onError(apiError.code, apiError.message);
            }
            // Runs after either the success or the error branch.
            onFinish();
        }
    }

    @Override
    public void onApiFailure(Exception exception) {
        DevLog.d("onApiFailure: " + exception);
        synchronized (this) {
            if (isRelease) {
                return;
            }
            onFailure(exception);
            onFinish();
        }
    }

    public void release() {
        synchronized (this) {
            // Set under the same lock that onApiResponse and onApiFailure check.
            isRelease = true;
        }
    }

    @Override
    public boolean isSilent() {
        return isSilent;
    }

    /**
     * 錯誤事件處理 若非子類別需要Toast的時候可以覆寫
     *
     * @param context   Context
     * @param apiErrors ApiError
     */
    protected void showErrorToast(final Context context, final ApiError apiErrors) {
        try {
            // isHandleThread returns false here, so by default the toast is posted through a
            // Handler on the main looper. A subclass that already runs on the UI thread can
            // override it to show the toast directly.
            if (isHandleThread()) { // 已在UI Thread
                ToastCompat.makeText(context, apiErrors.message, Toast.LENGTH_SHORT).show();
            } else {
                final  String errorMessage = apiErrors.message;
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception exception) {
            // 無法顯示Toast時
        }
    }

    /**
     * 代表有一些特定的過程(Json層級)可以在這結束.
     */
    public void onFinish() {

    }

    /**
     * API內有自行定義的錯誤訊息
     */
    public void onError(int errorCode, String errorMsg) {

    }

    /**
     * 表面上成功(JSON的錯誤狀態fetcher端判定沒有問題)
     * 如果有Gson請繼承{@link GsonCallback}
     */
    public void onSuccess(JsonObject dataObj) {

    }

    /**
     * 表面上成功(JSON的錯誤狀態fetcher端判定沒有問題)
     * 如果有Gson請繼承{@link GsonCallback}
     */
    public void onSuccess(JsonArray dataArr) {

    }

    /**
     * 表面上成功(JSON的錯誤狀態fetcher端判定沒有問題)
     * 但是此種型態這裡無法解JSON形態.
     * 所以請自行處理字串
     */
    public void onSuccess(String responseStr) {

    }

    /**
     * fetcher端出問題(通常這樣就不會有回應)
     */
    public void onFailure(Exception exception) {

    }

    /**
     * 判斷是否API有標準錯誤回傳狀態
     *
     * @param jsonElement 原始資料(非array)
     */
    protected ApiError checkIsApiError(JsonElement jsonElement) {
        if (jsonElement == null || !jsonElement.isJsonObject()) {
            return null;
        }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        // API有錯誤回傳會有code&message兩個欄位 含captcha時不視為錯誤
        if (jsonObj.has("code") && jsonObj.has("message") && !jsonObj.has("captcha")) {
            // For example, {"code":401,"message":"Login required"} becomes ApiError(401, "Login
            // required"). Adding a "captcha" field makes the same body a success.
            int errorCode = jsonObj.get("code").getAsInt();
            // A JSON null message becomes a Java null, which makes canBeShown false, so no toast
            // is shown.
            String errorMessage = jsonObj.get("message").isJsonNull() ? null : jsonObj.get("message").getAsString();
            return new ApiError(errorCode, errorMessage);
        }
        return null;
    }

    @Override
    public boolean isHandleThread() {
        return false;
    }

    /**
     * 專門解析錯誤的內部類別
     */
    public class ApiError {

        private int code;              // 錯誤代碼
        private String message;        // 顯示給用戶的錯誤訊息 空字串時不Toast

        public ApiError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * 本內部類別是否需要進行吐丟丟
         */
        public boolean canBeShown() {
            return !TextUtils.isEmpty(message);
        }

    }

}
