/*
 * Builds a CommentListDataItem from a comment list response: it records the page token, then wraps
 * each element of "items" in a CommentItem in array order. Unlike the other parsers in this
 * package, it does not check for a null root or an "error" key first.
 */
package tw.com.lanvotix.android.gnntube.jsonParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import tw.com.lanvotix.android.gnntube.data.CommentItem;
import tw.com.lanvotix.android.gnntube.data.CommentListDataItem;

public class CommentListParser {

    public CommentListDataItem getCommentList(JsonObject rootObj) {
        CommentListDataItem result = new CommentListDataItem();
        ArrayList<CommentItem> commentList = new ArrayList<>();
        if (rootObj.has("nextPageToken")) {
            result.setNextPageToken(rootObj.get("nextPageToken").getAsString());
        } else {
            // A response without a token gets an empty string here, not null as in the video list
            // parser.
            result.setNextPageToken("");
        }
        JsonArray itemArray = rootObj.get("items").getAsJsonArray();
        for (JsonElement e : itemArray) {
            commentList.add(new CommentItem(e));
        }
        result.setCommentList(commentList);
        return result;
    }
}
