/*
 * Carries one page of comments with the token for the next page, and can travel inside a Parcel.
 */
package tw.com.lanvotix.android.gnntube.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommentListDataItem implements Parcelable {

    private String nextPageToken;
    private ArrayList<CommentItem> commentList;

    public CommentListDataItem() {

    }

    public String getNextPageToken() {

        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {

        this.nextPageToken = nextPageToken;
    }

    /**
     * A null list yields a fresh empty list that is not stored, so items added to the returned
     * list are lost unless setCommentList was called first.
     */
    public ArrayList<CommentItem> getCommentList() {

        return commentList == null ? new ArrayList<>() : commentList;
    }

    public void setCommentList(ArrayList<CommentItem> commentList) {

        this.commentList = commentList;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeString(nextPageToken);
        // Written as a typed list and read back with CommentItem.CREATOR; a null list comes back
        // null, which the getter then hides.
        parcel.writeTypedList(commentList);
    }

    protected CommentListDataItem(Parcel parcel) {
        
        this.nextPageToken = parcel.readString();
        this.commentList = parcel.createTypedArrayList(CommentItem.CREATOR);
    }

    public static final Creator<CommentListDataItem> CREATOR = new Creator<CommentListDataItem>() {

        @Override
        public CommentListDataItem createFromParcel(Parcel parcel) { return new CommentListDataItem(parcel); }

        @Override
        public CommentListDataItem[] newArray(int size) { return new CommentListDataItem[size]; }
    };
}
