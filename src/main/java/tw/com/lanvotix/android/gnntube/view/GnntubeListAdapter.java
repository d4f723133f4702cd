/*
 * Binds a list of VideoItem to grid cells that show a thumbnail, a title and a date, and opens
 * GnntubePlayerActivity with the item's id when a cell is tapped. setData replaces the list and
 * addAll extends it, and each one notifies the RecyclerView. getData returns the live list, which
 * the fragment saves and checks for emptiness.
 */
package tw.com.lanvotix.android.gnntube.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.data.VideoItem;

public class GnntubeListAdapter extends RecyclerView.Adapter<GnntubeListAdapter.ViewHolder>
{
    /**
     * setData adopts the list it is given as it is, and addAll then changes that same list.
     */
    private ArrayList<VideoItem> data;
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;
    public GnntubeListAdapter(AppCompatActivity context)
    {
        this.context = context;
        data = new ArrayList<VideoItem>();
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }
    public void setData(ArrayList<VideoItem> data)
    {
        this.data = data;
        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = inflater.inflate(R.layout.video_list_item_view,parent,false);
        final ViewHolder holder = new ViewHolder(v);
        holder.thumbnailView = v.findViewById(R.id.videoThumb);
        holder.title = v.findViewById(R.id.videoTitle);
        holder.desc = v.findViewById(R.id.videoDesc);
        // The listener is attached once per holder and reads holder.data at click time, so a
        // recycled cell opens the item currently bound to it.
        v.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(context, GnntubePlayerActivity.class);
                intent.putExtra("id",holder.data.getId());
                context.startActivity(intent);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        VideoItem item = data.get(position);
        // The item is kept on the holder for the click listener to read.
        holder.data = item;
        imageLoader.displayImage(item.getThumbnail(),holder.thumbnailView);
        holder.title.setText(item.getTitle());
        // The second text line shows the item's display date.
        holder.desc.setText(item.getDisplayDate());
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }
    public long getItemId(int position)
    {
        return position;
    }

    public void addAll(ArrayList<VideoItem> items)
    {
        // An empty batch sends no notification; otherwise the inserted range starts at the old
        // size, so 20 existing items plus 10 new ones notify positions 20 to 29.
        if(items.size() > 0)
        {
            int startPosition = data.size();
            data.addAll(items);
            notifyItemRangeInserted(startPosition, items.size());
        }

    }
    /**
     * This is the list itself, not a copy, so changing it changes what the adapter shows.
     */
    public ArrayList<VideoItem> getData()
    {
        return data;
    }
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView thumbnailView;
        public TextView title;
        public TextView desc;
        public VideoItem data;
        public ViewHolder(View v)
        {
            super(v);
        }
    }
}
