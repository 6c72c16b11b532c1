/*
 * Shows the notices held in MyApp's shared list and records, in a static flag, whether this screen
 * is in the foreground. The adapter reads that list directly rather than a copy, so onResume asks
 * it to redraw and pick up notices added while the screen was hidden.
 */
package com.brinotro.diandian;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.diandian.entity.Notification;

import java.util.List;

/**
 * Lists the notifications MyApp has kept, newest first. isActive() tells WaiterMainActivity
 * whether the list is on screen, so no dot is drawn on its menu icon then.
 */
public class NotificationListActivity extends ListActivity {
	private static boolean active = false;

	private List<Notification> notifications;

	public static boolean isActive() {
		return active;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tab_notification);
		notifications = ((MyApp) getApplication()).notifications;
		setListAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return notifications.size();
			}

			@Override
			public Object getItem(int position) {
				// Maps list positions onto the list in reverse. Example: with three notices,
				// position 0 reads index 2, the last one added.
				return notifications.get(notifications.size() - 1 - position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
				}
				Notification n = (Notification) getItem(position);
				((TextView) convertView.findViewById(android.R.id.text1)).setText(n.message);
				((TextView) convertView.findViewById(android.R.id.text2)).setText(n.time);
				return convertView;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is true only between onResume and onPause.
		active = true;
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}
}
