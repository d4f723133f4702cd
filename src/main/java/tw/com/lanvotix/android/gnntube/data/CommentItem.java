/*
 * Holds one video comment with its embedded replies, built either from a comment-thread JSON
 * element or rebuilt from a Parcel. The JSON constructor reads the thread id and reply total
 * itself. It turns each embedded reply into a child CommentItem through CommentItemParser, then
 * has the same parser work on this object with the top-level comment's snippet. getUpdatedAt turns
 * the stored timestamp into a relative time string instead of returning it as stored.
 * writeToParcel and the Parcel constructor must handle the fields in the same order so that items,
 * replies included, survive being passed between components.
 */
package tw.com.lanvotix.android.gnntube.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tw.com.lanvotix.android.gnntube.jsonParser.CommentItemParser;

public class CommentItem implements Parcelable {

    private String authorName;      //評論作者名稱
    private String authorImage;     //評論作者頭像
    private String commentID;       //評論ID
    private String commentText;     //評論文字
    private String updatedAt;       //評論發布日期
    private int replyCount;         //留言回覆數量
    private int replyReceiveCount;  //當前接收回覆數量
    private String nextPageToken; //留言回復下一頁
    private ArrayList<CommentItem> replyComment = null; //用於存放回復評論

    public CommentItem() { }

    /**
     * Expects a thread object with "id" and "snippet", plus a "replies.comments" array whenever
     * snippet.totalReplyCount is above zero; if one of these members is missing, the Gson calls
     * throw. replyCount takes the server's total, while replyReceiveCount takes how many replies
     * arrived in this response, so a thread with 12 replies of which 5 are embedded gives 12 and
     * 5. When the total is zero, the reply list stays null and the received count stays 0.
     */
    public CommentItem(JsonElement item) {

        CommentItemParser parser = new CommentItemParser();
        JsonObject root_json = item.getAsJsonObject();
        JsonObject snippet_json = root_json.get("snippet").getAsJsonObject();

        setCommentID(root_json.get("id").getAsString());

        setReplyCount(snippet_json.get("totalReplyCount").getAsInt());

        if(snippet_json.get("totalReplyCount").getAsInt() > 0) {

            ArrayList<CommentItem> list = new ArrayList<>();
            JsonArray replies_json = root_json.get("replies").getAsJsonObject()
                .get("comments").getAsJsonArray();

            for(int i = 0; i < replies_json.size(); i++) {

                // Each reply is built from its own snippet only, and its replyCount is then forced
                // to 0, so a reply never reports replies of its own.
                CommentItem commentItem = parser.getCommentItem(
                    new CommentItem(),
                    replies_json.get(i).getAsJsonObject()
                        .get("snippet").getAsJsonObject());

                if(item != null) {

                    commentItem.setReplyCount(0);
                    list.add(commentItem);
                }
            }

            setReplyComment(list);
            setReplyReceiveCount(replies_json.size());
        }

        // Runs last, after the reply fields are set; the returned value is ignored, so only what
        // the parser writes into this object is kept.
        parser.getCommentItem(
            this,
            snippet_json.get("topLevelComment").getAsJsonObject()
                .get("snippet").getAsJsonObject() );
    }

    /*
        Setting Method */
    public void setAuthorName(String authorName) {

        this.authorName = authorName;
    }

    public void setAuthorImage(String authorImage) {

        this.authorImage = authorImage;
    }

    public void setCommentID(String commentID) {

        this.commentID = commentID;
    }

    public void setCommentText(String commentText) {

        this.commentText = commentText;
    }

    public void setUpdatedAt(String updatedAt) {

        this.updatedAt = updatedAt;
    }

    public void setReplyCount(int replyCount) {

        this.replyCount = replyCount;
    }

    public void setReplyReceiveCount(int replyReceiveCount) {

        this.replyReceiveCount = replyReceiveCount;
    }

    public void setNextPageToken(String nextPageToken) {

        this.nextPageToken = nextPageToken;
    }

    public void setReplyComment(ArrayList<CommentItem> replyComment) {

        this.replyComment = replyComment;
    }

    /*
        Getting Method */
    public String getAuthorName() {

        return authorName;
    }

    public String getAuthorImage() {

        return authorImage;
    }

    public String getCommentID() {

        return commentID;
    }

    public String getCommentText() {

        return commentText;
    }

    /**
     * Returns a span relative to now rather than the stored text, with minutes as the smallest
     * unit. The stored value must match the pattern exactly, read as GMT, milliseconds and
     * trailing Z included; a value without the .SSS part fails to parse and yields "Error !".
     */
    public String getUpdatedAt() {

        try {

            //格式設定為GMT時間
            TimeZone tz = TimeZone.getTimeZone("GMT+00:00");
            Calendar localCal = Calendar.getInstance(tz);

            //要解析的時間格式
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setCalendar(localCal);

            //解析時間
            Date date = formatter.parse(updatedAt);
            localCal.setTime(date);

            //取得目前時間
            Calendar currentCalender = Calendar.getInstance(tz);
            return DateUtils.getRelativeTimeSpanString(localCal.getTime().getTime(), currentCalender.getTime().getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
        }
        catch (ParseException e) { return "Error !"; }
    }

    public int getReplyCount() {

        return replyCount;
    }

    public int getReplyReceiveCount() {

        return replyReceiveCount;
    }

    public String getNextPageToken() {

        return nextPageToken;
    }

    public ArrayList<CommentItem> getReplyComment() {
        return replyComment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeString(authorName);
        parcel.writeString(authorImage);
        parcel.writeString(commentID);
        parcel.writeString(commentText);
        parcel.writeString(updatedAt);
        parcel.writeInt(replyCount);
        parcel.writeInt(replyReceiveCount);
        parcel.writeString(nextPageToken);
        parcel.writeList(replyComment);
    }

    protected CommentItem(Parcel parcel) {

        this.authorName = parcel.readString();
        this.authorImage = parcel.readString();
        this.commentID = parcel.readString();
        this.commentText = parcel.readString();
        this.updatedAt = parcel.readString();
        this.replyCount = parcel.readInt();
        this.replyReceiveCount = parcel.readInt();
        this.nextPageToken = parcel.readString();

        // readList fills an existing list, so one is created first; a reply list written as null
        // therefore comes back empty rather than null. Nested replies are rebuilt through this
        // class's CREATOR, found via the given class loader.
        this.replyComment = new ArrayList<>();
        parcel.readList(this.replyComment, CommentItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<CommentItem> CREATOR
        = new Parcelable.Creator<CommentItem>() {

        public CommentItem createFromParcel(Parcel in) { return new CommentItem(in); }

        public CommentItem[] newArray(int size) { return new CommentItem[size]; }
    };
}
