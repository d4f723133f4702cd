/*
 * Converts Gson's JsonObject or JsonArray to the org.json type by serializing it to text and
 * parsing it again, then calls the org.json onSuccess overloads. Because those calls happen inside
 * the try, an exception from the conversion or from the subclass's own handler leads to
 * onParseError with the original Gson value.
 */
package tw.com.lanvotix.android.api.callback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 將Gson的結果轉為org.json形態的Json Parser
 */
public class OrgApiCallback extends ApiCallback {

    @Override
    public void onSuccess(JsonObject dataObj) {
        // The parent implementation is an empty hook; calling it keeps any behaviour an
        // intermediate subclass adds there.
        super.onSuccess(dataObj);
        String rawData = dataObj.toString();
        try {
            JSONObject jsonObj = new JSONObject(rawData);
            onSuccess(jsonObj);
        } catch (Exception ex) {
            ex.printStackTrace();
            onParseError(dataObj);
        }
    }

    @Override
    public void onSuccess(JsonArray dataArr) {
        super.onSuccess(dataArr);
        String rawData = dataArr.toString();
        try {
            JSONArray jsonArr = new JSONArray(rawData);
            onSuccess(jsonArr);
        } catch (Exception e) {
            e.printStackTrace();
            onParseError(dataArr);
        }
    }

    public void onSuccess(JSONObject json) {

    }

    public void onSuccess(JSONArray array) {

    }

    public void onParseError(JsonObject data) {

    }

    public void onParseError(JsonArray datas) {

    }

}
