/*
 * Shows schedule entries, each built from a title and date in a JSON array, in an untitled dialog
 * fragment, with an empty view when there are none. newInstance parses the array before the
 * fragment is shown. onViewCreated attaches the adapter on a first creation. On recreation, the
 * list comes from the saved bundle, and onViewStateRestored, which runs after onViewCreated,
 * attaches it.
 */
package tw.com.lanvotix.android.gnntube.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.data.ScheduleItem;

public class ScheduleDialog extends DialogFragment {
	private ListView listView;
	private ArrayList<ScheduleItem> items;

	public static ScheduleDialog newInstance(JsonArray result) {
		ScheduleDialog dialog = new ScheduleDialog();
		dialog.setData(result);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dialog style
		setStyle(STYLE_NO_TITLE, getTheme());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The parsed list is saved because a recreated fragment is built through its no-argument
		// constructor and never runs setData.
		outState.putParcelableArrayList("items", items);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState == null)
			return;
		items = savedInstanceState.getParcelableArrayList("items");
		if (items != null) {
			ScheduleAdapter adapter = new ScheduleAdapter(items);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.schedule_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = view.findViewById(R.id.list);
		// The empty view is shown whenever the adapter has no rows.
		listView.setEmptyView(view.findViewById(R.id.emptyView));
		if (savedInstanceState == null) {
			ScheduleAdapter adapter = new ScheduleAdapter(items);
			listView.setAdapter(adapter);
		}
	}

	private void setData(JsonArray result) {
		items = new ArrayList<>();
		// Parsing stops at the first entry that is not an object or lacks a string title or date,
		// keeping the entries before it. With three entries where the second has no "date", the
		// list holds only the first.
		try {
			for (int i = 0; i < result.size(); i++) {
				JsonObject jsonItem = result.get(i).getAsJsonObject();
				String title = jsonItem.get("title").getAsString();
				String date = jsonItem.get("date").getAsString();
				ScheduleItem item = new ScheduleItem(title, date);
				items.add(item);
			}
		} catch (Exception ignore) {}
	}
}
