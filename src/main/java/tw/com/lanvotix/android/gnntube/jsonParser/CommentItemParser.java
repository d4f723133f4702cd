package tw.com.lanvotix.android.gnntube.jsonParser;

import com.google.gson.JsonObject;

import tw.com.lanvotix.android.gnntube.data.CommentItem;

public class CommentItemParser {


    /**
     * Fills the passed item in place and returns it; a null object or one with an "error" key
     * gives null and leaves the item untouched.
     */
    public CommentItem getCommentItem(CommentItem commentItem, JsonObject itemObj) {
        if (itemObj == null || itemObj.has("error")) {
            return null;
        }
        commentItem.setAuthorName(itemObj.get("authorDisplayName").getAsString());
        // Swaps the size segment before "/photo.jpg" in the profile image URL for a 240 px one;
        // a URL of another layout is kept as it is.
        commentItem.setAuthorImage(itemObj.get("authorProfileImageUrl").getAsString().replaceFirst("/[^/]+/photo\\.jpg$", "/s240-c-k-no-mo-rj-c0xffffff/photo.jpg"));
        commentItem.setCommentText(itemObj.get("textOriginal").getAsString());
        commentItem.setUpdatedAt(itemObj.get("updatedAt").getAsString());
        return commentItem;
    }
}
