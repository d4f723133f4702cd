/*
 * Holds one list video's id, title, raw publish time and thumbnail, and carries them across a
 * Parcel through writeToParcel and the Parcel constructor reached by CREATOR. The raw publishedAt
 * string has no getter; the list reads it only through getDisplayDate, which hands it to
 * TimeFormatter.getShowTimeText.
 */
package tw.com.lanvotix.android.gnntube.data;

import android.os.Parcel;
import android.os.Parcelable;

import tw.com.lanvotix.android.gnntube.utils.TimeFormatter;

/**
 * One video of a list page. Parcelable, so a page's list survives recreation.
 */
public class VideoItem implements Parcelable {

    private String id;
    private String title;
    private String publishedAt;
    private String thumbnail;

    public VideoItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * The publish date as the list shows it.
     */
    public String getDisplayDate() {
        // Formats again on every call rather than caching, so an item built with the no-arg
        // constructor and no setPublishedAt passes null here.
        return TimeFormatter.getShowTimeText(publishedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Same four-field order as the Parcel constructor reads back.
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(publishedAt);
        parcel.writeString(thumbnail);
    }

    protected VideoItem(Parcel parcel) {
        this.id = parcel.readString();
        this.title = parcel.readString();
        this.publishedAt = parcel.readString();
        this.thumbnail = parcel.readString();
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {

        @Override
        public VideoItem createFromParcel(Parcel parcel) { return new VideoItem(parcel); }

        @Override
        public VideoItem[] newArray(int size) { return new VideoItem[size]; }
    };
}
