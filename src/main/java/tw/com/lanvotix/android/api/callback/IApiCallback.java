package tw.com.lanvotix.android.api.callback;

import android.content.Context;

/**
 * Contract between the request layer and its callbacks. isSilent and isHandleThread decide whether
 * an error toast is shown and on which thread.
 */
public interface IApiCallback{

    /**
     * API正常回應
     *
     * @param context  當Callback需要顯示錯誤問題的時候要使用
     * @param response 回應的字串
     */
    void onApiResponse(Context context, String response);

    /**
     * API回應失敗
     *
     * @param exception 失敗的Exception
     */
    void onApiFailure(Exception exception);

    /**
     * 是否為靜默處理(不需要Toast)
     *
     * @return Boolean
     */
    boolean isSilent();

    /**
     * 是否已經在UI執行緒中
     */
    boolean isHandleThread();
}
