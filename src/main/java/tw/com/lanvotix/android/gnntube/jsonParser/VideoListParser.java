/*
 * Converts a playlist or search response into a VideoListDataItem holding the next page token and
 * the parsed videos. Each element of "items" goes through VideoItemParser, and a null or error
 * response returns null before anything is built.
 */
package tw.com.lanvotix.android.gnntube.jsonParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import tw.com.lanvotix.android.gnntube.data.VideoItem;
import tw.com.lanvotix.android.gnntube.data.VideoListDataItem;

public class VideoListParser {

    public VideoListDataItem getVideoListData(JsonObject rootObj) {
        if (rootObj == null || rootObj.has("error")) {
            return null;
        }
        VideoListDataItem result = new VideoListDataItem();
        // Stays null when the response has no "nextPageToken", which is not the same as the empty
        // string that CommentListParser uses.
        String nextPageToken = null;
        if (rootObj.has("nextPageToken")) {
            nextPageToken = rootObj.get("nextPageToken").getAsString();
        }
        result.setNextPageToken(nextPageToken);
        result.setVideoList(getVideoList(rootObj));
        return result;
    }

    private ArrayList<VideoItem> getVideoList(JsonObject rootObj) {
        ArrayList<VideoItem> videoList = new ArrayList<>();
        JsonArray itemArray = rootObj.get("items").getAsJsonArray();
        VideoItemParser parser = new VideoItemParser();
        for (int i = 0; i < itemArray.size(); ++i) {
            JsonObject itemObj = itemArray.get(i).getAsJsonObject();
            VideoItem videoItem = parser.getVideoItem(itemObj);
            // Items the item parser rejects are dropped, so the list can be shorter than the
            // "items" array.
            if (videoItem != null) {
                videoList.add(videoItem);
            }
        }
        return videoList;
    }
}
