/*
 * Holds one schedule entry's title and date as public strings and carries them across a Parcel:
 * writeToParcel writes title then date, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package tw.com.lanvotix.android.gnntube.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the live schedule.
 */
public class ScheduleItem implements Parcelable {

    public String title;
    public String date;

    public ScheduleItem(String title, String date) {
        this.title = title;
        this.date = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The Parcel constructor reads by position, so this write order must match its read order
        // or the date would land in the title.
        parcel.writeString(title);
        parcel.writeString(date);
    }

    protected ScheduleItem(Parcel parcel) {
        this.title = parcel.readString();
        this.date = parcel.readString();
    }

    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {

        @Override
        public ScheduleItem createFromParcel(Parcel parcel) { return new ScheduleItem(parcel); }

        @Override
        public ScheduleItem[] newArray(int size) { return new ScheduleItem[size]; }
    };
}
