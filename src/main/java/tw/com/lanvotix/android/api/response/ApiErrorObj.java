/*
 * Holds the code and message of an API error as Gson binds them from the response.
 */
package tw.com.lanvotix.android.api.response;

import android.text.TextUtils;

/**
 * The "error" object of a data/error response, bound with Gson.
 */
public class ApiErrorObj {

    private int code;
    private String message;
    /**
     * Transient, so Gson neither reads nor writes it; it is set only through setSourceData.
     */
    private transient String sourceData;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setSourceData(String sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * True only for a non-null, non-empty message; the code plays no part.
     */
    public boolean canBeShown() {
        return !TextUtils.isEmpty(message);
    }
}
