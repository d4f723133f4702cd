/*
 * Holds one page of videos and the token for the next page; getVideoList returns a new, unstored
 * empty list whenever no list has been set.
 */
package tw.com.lanvotix.android.gnntube.data;

import java.util.ArrayList;

public class VideoListDataItem {

    private String nextPageToken;
    private ArrayList<VideoItem> videoList;

    public VideoListDataItem() {
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public ArrayList<VideoItem> getVideoList() {
        return videoList == null ? new ArrayList<VideoItem>() : videoList;
    }

    public void setVideoList(ArrayList<VideoItem> videoList) {
        this.videoList = videoList;
    }
}
