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
        // Keeps only the first 71 characters of the profile image URL and appends a fixed size
        // path; a URL shorter than 71 characters throws.
        commentItem.setAuthorImage(itemObj.get("authorProfileImageUrl").getAsString().substring(0, 71) + "s240-c-k-no-mo-rj-c0xffffff/photo.jpg");
        commentItem.setCommentText(itemObj.get("textOriginal").getAsString());
        commentItem.setUpdatedAt(itemObj.get("updatedAt").getAsString());
        return commentItem;
    }
}
