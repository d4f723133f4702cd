/*
 * Reads the first video of a video details response into a VideoDetailItem with its title,
 * description and one meta line. The meta line joins a label resource, the view count formatted
 * for the default locale, and the publish date as rendered by TimeFormatter.
 */
package tw.com.lanvotix.android.gnntube.jsonParser;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.NumberFormat;

import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.data.VideoDetailItem;
import tw.com.lanvotix.android.gnntube.utils.TimeFormatter;

public class VideoDetailParser {

    /**
     * Used only to look up the label string resource for the meta line.
     */
    private Activity activity;

    public VideoDetailParser(Activity activity) {
        this.activity = activity;
    }

    public VideoDetailItem getVideoDetail(JsonObject rootObj) {
        if (rootObj == null || rootObj.has("error")) {
            return null;
        }
        VideoDetailItem result = new VideoDetailItem();
        // Only the first entry of "items" is read, so the response is expected to describe a
        // single video.
        JsonElement itemElement = rootObj.get("items").getAsJsonArray().get(0);
        JsonObject itemObj = itemElement.getAsJsonObject();
        JsonObject snippetObj = itemObj.get("snippet").getAsJsonObject();
        JsonObject statisticsObj = itemObj.get("statistics").getAsJsonObject();
        result.setTitle(snippetObj.get("title").getAsString());
        if (snippetObj.get("description").getAsString() != null) {
            result.setDesc(snippetObj.get("description").getAsString());
        } else {
            result.setDesc("");
        }
        NumberFormat viewformat = NumberFormat.getNumberInstance();
        // For example, a viewCount of "1234567" is shown as "1,234,567" in a comma-grouping
        // locale, and three spaces separate the count from the date text.
        result.setMeta(activity.getString(R.string.label_desc) + viewformat.format(Long.valueOf(statisticsObj.get("viewCount").getAsString())) + "   " + TimeFormatter.getShowTimeText(snippetObj.get("publishedAt").getAsString()));
        return result;
    }
}
