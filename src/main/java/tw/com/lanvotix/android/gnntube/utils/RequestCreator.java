/*
 * Builds request parameters for fetching a page of videos: always snippet data, 24 results, the
 * browser key and a fixed field mask, plus optional playlist, page token and search terms.
 */
package tw.com.lanvotix.android.gnntube.utils;

import tw.com.lanvotix.android.api.RequestParams;

public class RequestCreator {
    public static RequestParams createVideoListRequest(
            int type, String nextPageToken, String query) {
        RequestParams params = new RequestParams();
        params.put("part", "snippet");
        params.put("maxResults", Constants.MAX_RESULTS);
        params.put("key", Constants.API_BROWSER_KEY);
        params.put("fields", "items(id,snippet),nextPageToken");

        // A negative type skips the playlist filter; types of 6 or more are outside PLAYLIST_IDS
        // and throw ArrayIndexOutOfBoundsException.
        if (type >= 0) {
            params.put("playlistId", Constants.PLAYLIST_IDS[type]);
        }
        if (nextPageToken != null) {
            params.put("pageToken", nextPageToken);
        }
        // A query turns the request into a video search limited to one channel and sorted newest
        // first.
        if (query != null) {
            params.put("q", query);
            params.put("order", "date");
            params.put("type", "video");
            params.put("channelId", "UC4c-wTOqEID-_vH4MhNs06w");
        }
        return params;
    }
}
