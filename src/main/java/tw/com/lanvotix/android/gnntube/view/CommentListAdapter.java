/*
 * Shows YouTube comments in a RecyclerView, one row per CommentItem with avatar, text, author and
 * update time. When a comment has replies, its row hosts a nested CommentListAdapter for those
 * replies. When fewer replies were received than the comment reports, a button loads further pages
 * of replies through BahamutAccount. Each nested adapter keeps its own nextPageToken, so paging
 * state belongs to a single reply list: the first page replaces the replies already shown, and
 * later pages are appended. The activity's progress dialog and its youtubeInfo scroll view are
 * used while a page loads.
 */
package tw.com.lanvotix.android.gnntube.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.RequestParams;
import tw.com.lanvotix.android.api.callback.ApiCallback;
import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.data.CommentItem;
import tw.com.lanvotix.android.gnntube.jsonParser.CommentItemParser;

public class CommentListAdapter extends RecyclerView.Adapter<CommentListAdapter.ViewHolder> {

    private GnntubePlayerActivity context;
    private ArrayList<CommentItem> comment;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * An empty string means no reply page has been fetched yet, or the last page has been reached.
     * Only a non-empty token is sent as pageToken.
     */
    private String nextPageToken;

    public CommentListAdapter(GnntubePlayerActivity activity) {
        context = activity;
        comment = new ArrayList<>();
        nextPageToken = "";

        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later addData calls append into that
     * same list.
     */
    public void setData(ArrayList<CommentItem> newData) {
        comment = newData;
        notifyDataSetChanged();
    }

    /**
     * An empty batch is ignored. For example, with 5 rows and 3 new items, rows 5 to 7 are
     * announced as inserted instead of rebinding every row.
     */
    public void addData(ArrayList<CommentItem> newData) {
        if (newData.size() > 0) {
            int pos = comment.size();
            comment.addAll(newData);
            notifyItemRangeInserted(pos, newData.size());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        final View v = inflater.inflate(R.layout.comment_list_item_view, parent, false);

        ViewHolder holder = new ViewHolder(v);
        // Child views are looked up once per holder and reused on every rebind.
        holder.authorImage = v.findViewById(R.id.commentAuthorImage);
        holder.commentText = v.findViewById(R.id.commentText);
        holder.authorName = v.findViewById(R.id.commentAuthorName);
        holder.recyclerView = v.findViewById(R.id.commentReplyList);
        holder.commentReplyMore = v.findViewById(R.id.commentReplyMore);
        holder.commentMore = v.findViewById(R.id.commentMore);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final CommentItem item = comment.get(position);

        if (item != null) {
            imageLoader.displayImage(
                    item.getAuthorImage(),
                    holder.authorImage
            );

            holder.commentText.setText(item.getCommentText());
            holder.authorName.setText(item.getAuthorName() + "  •  " + item.getUpdatedAt());

            // A recycled holder may still hold another comment's replies and more button.
            holder.recyclerView.setAdapter(null);
            holder.commentReplyMore.setVisibility(View.GONE);
            if (item.getReplyCount() > 0) {
                // A fresh nested adapter is created on each bind, so its reply paging always
                // starts from an empty token.
                final CommentListAdapter adapter = new CommentListAdapter(context);
                holder.recyclerView.setLayoutManager(new LinearLayoutManager(context));
                holder.recyclerView.setAdapter(adapter);
                adapter.setData(item.getReplyComment());

                // For example, a reply count of 12 with 5 replies received shows the button with
                // 12 in its text.
                if (item.getReplyReceiveCount() < item.getReplyCount()) {
                    holder.commentReplyMore.setVisibility(View.VISIBLE);
                    holder.commentReplyMore.setText(
                            context.getString(R.string.youtube_comment_all, item.getReplyCount())
                    );

                    holder.commentReplyMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Runs on the nested adapter so fetched pages land in that reply list
                            // and advance its token, not this adapter's.
                            adapter.getMoreReply(item.getCommentID(), holder.commentReplyMore);
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return comment.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView authorImage;
        public TextView commentText;
        public TextView authorName;
        public RecyclerView recyclerView;
        public Button commentReplyMore;
        public Button commentMore;

        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Sends part=snippet, the parent comment id and the key to the comment-reply endpoint. The
     * request URL is built by formatting the server string resource with the reply path resource.
     */
    private void getMoreReply(String parentId, final Button replyMoreButton) {
        context.progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("part", "snippet");
        params.put("parentId", parentId);
        params.put("key", "YOUR_YOUTUBE_API_KEY");

        if (nextPageToken.length() > 0) {
            params.put("pageToken", nextPageToken);
        }

        String reqUrl = context.getString(
                R.string.GOOGLE_API_SERVER,
                context.getString(R.string.YOUTUBE_COMMENT_REPLY)
        );

        BahamutAccount.getInstance(context).get(reqUrl, params, new ApiCallback(true) {
            @Override
            public void onSuccess(JsonObject json) {
                super.onSuccess(json);

                // keep the outer scroll position while the reply list grows
                final NestedScrollView nestedScrollView = context.findViewById(R.id.youtubeInfo);
                final int x = nestedScrollView.getScrollX();
                final int y = nestedScrollView.getScrollY();

                CommentItem commentItem;
                ArrayList<CommentItem> newData = new ArrayList<>();
                // Each item's id is read from the item itself, while the rest of the comment is
                // parsed from its "snippet" object.
                JsonArray data = json.get("items").getAsJsonArray();
                CommentItemParser parser = new CommentItemParser();

                for (int i = 0; i < data.size(); i++) {
                    commentItem = new CommentItem();
                    commentItem.setCommentID(data.get(i).getAsJsonObject().get("id").getAsString());

                    commentItem = parser.getCommentItem(
                            commentItem,
                            data.get(i).getAsJsonObject().get("snippet").getAsJsonObject()
                    );

                    // Replies are given zero counts so their rows never nest another list or show
                    // a more button.
                    commentItem.setReplyCount(0);
                    commentItem.setReplyReceiveCount(0);

                    if (commentItem != null) {
                        newData.add(commentItem);
                    }
                }

                // The token checked here still holds the value from before this response. It is
                // empty on the first page, so the replies already shown are replaced rather than
                // duplicated.
                if (nextPageToken.length() > 0) {
                    addData(newData);
                } else {
                    setData(newData);
                }

                // For example, if page 1 returns token "X", the button becomes "more" and the next
                // click sends pageToken=X and appends page 2. A response without a token resets
                // paging and hides the button.
                if (json.has("nextPageToken")) {
                    nextPageToken = json.get("nextPageToken").getAsString();
                    replyMoreButton.setText(context.getString(R.string.youtube_comment_more));
                } else {
                    nextPageToken = "";
                    replyMoreButton.setVisibility(View.GONE);
                }

                context.progressDialog.hide();
                // Restores the position captured before the list changed, so the page does not
                // jump while the reply list grows.
                nestedScrollView.smoothScrollTo(x, y);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                // The token is left unchanged, so pressing the button again retries the same page.
                context.progressDialog.hide();
            }
        });
    }
}
