/*
 * Takes every success shape from ApiCallback (object, array or raw string), turns it back into
 * JSON text, and has one Gson instance parse it into targetClass. The result goes to
 * onGsonSuccess, or the text goes to onGsonParseError when Gson throws JsonSyntaxException.
 */
package tw.com.lanvotix.android.api.callback;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/**
 * 針對有使用API的任務統一的Callback Wrapper.<br>
 * {@link tw.com.lanvotix.android.api.callback.ApiCallback} 的延伸,
 * 將成功的結果以Gson解析為指定的Class後丟給子類別.
 */
public abstract class GsonCallback<T> extends ApiCallback {

    // 解析函式庫介面
    private Gson gson;
    // 需要解析的Class
    private Class<T> targetClass;

    /**
     * 預設建構元
     *
     * @param targetClass 需要解析的Class
     */
    public GsonCallback(Class<T> targetClass) {
        super();
        this.targetClass = targetClass;
        this.gson = new Gson();
    }

    @Override
    public void onSuccess(String responseStr) {
        super.onSuccess(responseStr);
        // Non-JSON bodies from ApiCallback also arrive here as raw text and are handed to Gson as
        // is.
        gsonParse(responseStr);
    }

    @Override
    public void onSuccess(JsonObject dataObj) {
        super.onSuccess(dataObj);
        gsonParse(dataObj.toString());
    }

    @Override
    public void onSuccess(JsonArray dataArr) {
        super.onSuccess(dataArr);
        gsonParse(dataArr.toString());
    }

    /**
     * 實做解析Gson
     */
    protected void gsonParse(String jsonStr) {
        T obj;
        try {
            obj = gson.fromJson(jsonStr, targetClass);
        } catch (JsonSyntaxException e) {
            // The return keeps onGsonSuccess from running after a parse error.
            onGsonParseError(jsonStr);
            return;
        }
        onGsonSuccess(obj);
    }

    /**
     * JSON Syntax Error
     */
    public void onGsonParseError(String jsonStr) {

    }

    /**
     * 對用戶而言已取得JSON字串並完成解析
     * 可進行View上的呈現
     */
    public abstract void onGsonSuccess(T obj);
}
