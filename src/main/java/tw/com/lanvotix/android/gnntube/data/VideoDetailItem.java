/*
 * Carries a video's id, title, description and meta text as a Parcelable bean that the setters
 * fill. writeToParcel and the Parcel constructor, reached through CREATOR, copy the four strings
 * across a Parcel in one fixed order.
 */
package tw.com.lanvotix.android.gnntube.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The player's video details. Parcelable, so the player keeps them across recreation.
 */
public class VideoDetailItem implements Parcelable {

    private String id;
    private String title;
    private String desc;
    private String meta;

    public VideoDetailItem() {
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields go out as id, title, desc, meta, and the Parcel constructor reads them back by
        // position in that order, so a new field must be added at the same place in both.
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(desc);
        parcel.writeString(meta);
    }

    protected VideoDetailItem(Parcel parcel) {
        this.id = parcel.readString();
        this.title = parcel.readString();
        this.desc = parcel.readString();
        this.meta = parcel.readString();
    }

    public static final Creator<VideoDetailItem> CREATOR = new Creator<VideoDetailItem>() {

        @Override
        public VideoDetailItem createFromParcel(Parcel parcel) { return new VideoDetailItem(parcel); }

        @Override
        public VideoDetailItem[] newArray(int size) { return new VideoDetailItem[size]; }
    };
}
