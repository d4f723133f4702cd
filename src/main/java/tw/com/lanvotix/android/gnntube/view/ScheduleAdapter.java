/*
 * Binds a list of ScheduleItem objects to rows of schedule_dialog_item_view, one row per item
 * showing its title and date. The list reference is kept as given, so getCount and getView read it
 * as it currently stands.
 */
package tw.com.lanvotix.android.gnntube.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.data.ScheduleItem;

class ScheduleAdapter extends BaseAdapter {
	private List<ScheduleItem> items;

	public ScheduleAdapter(List<ScheduleItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;
		Holder holder;
		// A recycled row already carries its Holder in its tag, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			itemView = (LinearLayout) inflater.inflate(R.layout.schedule_dialog_item_view, parent, false);
			holder = new Holder();
			holder.title = itemView.findViewById(R.id.schTitle);
			holder.date = itemView.findViewById(R.id.schDate);
			itemView.setTag(holder);
		} else {
			itemView = (LinearLayout) convertView;
			holder = (Holder) itemView.getTag();
		}
		holder.title.setText(items.get(position).title);
		holder.date.setText(items.get(position).date);
		return itemView;
	}

	class Holder {
		TextView title;
		TextView date;
	}
}
