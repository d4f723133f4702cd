/*
 * Maps one item object from a playlist or channel search result to a VideoItem, reading the video
 * id, title, publish time and the "high" thumbnail URL. An object that is null or carries an
 * "error" key yields null, which the list parser then skips.
 */
package tw.com.lanvotix.android.gnntube.jsonParser;

import com.google.gson.JsonObject;

import tw.com.lanvotix.android.gnntube.data.VideoItem;

class VideoItemParser {

    public VideoItem getVideoItem(JsonObject itemObj) {
        if (itemObj == null || itemObj.has("error")) {
            return null;
        }
        VideoItem video = new VideoItem();
        JsonObject snippetObj = itemObj.get("snippet").getAsJsonObject();

        //from playlist search got resourceId, from channel search got id
        String videoID = snippetObj.has("resourceId") ?
                snippetObj.get("resourceId").getAsJsonObject().get("videoId").getAsString()
                : itemObj.get("id").getAsJsonObject().get("videoId").getAsString();
        video.setId(videoID);
        video.setTitle(snippetObj.get("title").getAsString());
        video.setPublishedAt(snippetObj.get("publishedAt").getAsString());
        // The thumbnail stays null when the snippet has no "thumbnails" object or that object has
        // no "high" entry, so callers of getThumbnail must allow null.
        String thumbUrl = null;
        if (snippetObj.get("thumbnails") != null) {
            JsonObject thumbnailsObj = snippetObj.get("thumbnails").getAsJsonObject();
            if (thumbnailsObj.has("high")) {
                thumbUrl = thumbnailsObj.get("high").getAsJsonObject().get("url").getAsString();
            }
        }
        video.setThumbnail(thumbUrl);
        return video;
    }
}
