/*
 * Lists pending kitchen print tasks of ITEM and MENU type from the print manager's queues and lets
 * each one be cancelled. A Timer rebuilds the list every 1000 ms off the UI thread. It takes
 * non-cancelled tasks from the normal queues and then from the urgent ones, and hands the new list
 * to the UI thread together with the change notification. A cancel button marks its task cancelled
 * and runs the same rebuild at once, so the row disappears without waiting for the next tick. Both
 * rebuilds lock the adapter, so they never run together.
 */
package com.brinotro.diandian.ui.kitchen;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.ui.kitchen.printing.ItemTicket;
import com.brinotro.diandian.ui.kitchen.printing.KitchenMenuTicket;
import com.brinotro.diandian.ui.kitchen.printing.PrintQueues;
import com.brinotro.diandian.ui.kitchen.printing.PrintTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskToBePrintedListActivity extends ListActivity {

	/**
	 * Replaced whole, never edited in place. It is null until the first rebuild, which the adapter
	 * counts as an empty list.
	 */
	private List<PrintTask> tasks;
	private LocalCacheStore dataManager;
	private MyApp app;
	private Timer refreshTimer;

	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return null == tasks ? 0 : tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return null == tasks ? null : tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as IDs because the list is rebuilt every second.
			return position;
		}

		@Override
		public View getView(final int position,
				View convertView,
				ViewGroup parent) {
			TaskItemHolder holder = null;
			if (null == convertView) {
				convertView = LayoutInflater.from(TaskToBePrintedListActivity.this)
						.inflate(R.layout.kitchen_task_to_be_printed_list_item,
								parent,
								false);

				holder = new TaskItemHolder();
				holder.tableNameText = (TextView) convertView
						.findViewById(R.id.txt_tableName);
				holder.detailText = (TextView) convertView
						.findViewById(R.id.txt_detail);
				holder.createTimeText = (TextView) convertView
						.findViewById(R.id.txt_createTime);
				holder.cancelButton = (Button) convertView
						.findViewById(R.id.btn_cancel);
				holder.typeText = (TextView) convertView
						.findViewById(R.id.txt_type);

				convertView.setTag(holder);
			} else {
				holder = (TaskItemHolder) convertView.getTag();
			}

			final PrintTask task = (PrintTask) getItem(position);

			StringBuilder detail = new StringBuilder("");
			LocalBill bill = null;

			// An ITEM row shows one dish and its garnishes. A dish "rice" of amount 2 with
			// garnishes egg 1 and salt 0.5 gives "rice(2.0)" and then a line "  egg(1.0)
			// salt(0.5)".
			if (PrintTask.TaskType.ITEM == task.getType()) {
				holder.typeText.setText("传菜单打印");
				ItemTicket itemTicket = (ItemTicket) task;
				bill = dataManager.getBill(itemTicket.orderId);
				
				CachedOrder.BillItem item = itemTicket.item;
				detail.append(String.format("%s(%.1f)", item.name, item.amount));
				
				List<CachedOrder.Garnish> garnishes = item.garnishes;
				if (null != garnishes && garnishes.size() > 0) {
					detail.append("\n");
					for (CachedOrder.Garnish g : garnishes) {
						detail.append(String.format("  %s(%.1f)", g.name, g.amount));
					}
				}
				
			} else if (PrintTask.TaskType.MENU == task.getType()) {
				holder.typeText.setText("账单合并打印");
				KitchenMenuTicket menuTicket = (KitchenMenuTicket) task;
				bill = dataManager.getBill(menuTicket.orderId);
				// A MENU row shows only how many dishes the merged ticket holds.
				detail.append(String.format("菜品数量:%d", menuTicket.items.size()));
			}

			holder.detailText.setText(detail.toString());
			// Table name and creation time are set only when a bill is found for the task's order
			// ID.
			if (null != bill) {
				holder.tableNameText.setText(bill.tableName);
			}
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			if (null != bill) {
				holder.createTimeText.setText(sdf.format(bill.createTime));
			}

			holder.cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Both rebuilds filter on this flag; the task itself is left in its queue
					// here.
					task.cancelled = true;

					// Locking the adapter keeps this rebuild from running alongside the timer's.
					synchronized (adapter) {
						PrintQueues queues = app.printManager.taskQueues;

						List<PrintTask> keptAll = new ArrayList<PrintTask>();

						// Pending jobs come first, then urgent jobs. Cancelled tasks are skipped in
						// both.
						for (LinkedBlockingQueue<PrintTask> q : queues.jobsByKey
								.values()) {
							for (PrintTask t : q) {
								if (!t.cancelled) {
									keptAll.add(t);
								}
							}
						}

						for (LinkedBlockingQueue<PrintTask> q : queues.urgentJobsByKey
								.values()) {
							for (PrintTask t : q) {
								if (!t.cancelled) {
									keptAll.add(t);
								}
							}
						}

						// This runs on the UI thread, so tasks can be replaced directly, unlike in
						// the timer; the notification is still posted.
						tasks = new ArrayList<PrintTask>();
						for (int i = 0; i < keptAll.size(); i++) {
							PrintTask task = keptAll.get(i);
							if (PrintTask.TaskType.ITEM == task.getType()
									|| PrintTask.TaskType.MENU == task.getType()) {
								tasks.add(task);
							}
						}

						TaskToBePrintedListActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			});

			return convertView;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);

		AppActivityManager.getInstance().pushActivity(this);

		app = (MyApp) this.getApplication();
		dataManager = app.dataStore;

		this.getListView().setAdapter(adapter);

		refreshTimer = new Timer();
		// With a delay of 0 and a period of 1000 ms, the first rebuild runs right away on the
		// Timer's own thread.
		refreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (adapter) {
					PrintQueues queues = app.printManager.taskQueues;

					List<PrintTask> keptAll = new ArrayList<PrintTask>();

					for (LinkedBlockingQueue<PrintTask> q : queues.jobsByKey
							.values()) {
						for (PrintTask t : q) {
							if (!t.cancelled) {
								keptAll.add(t);
							}
						}
					}

					for (LinkedBlockingQueue<PrintTask> q : queues.urgentJobsByKey
							.values()) {
						for (PrintTask t : q) {
							if (!t.cancelled) {
								keptAll.add(t);
							}
						}
					}

					// Filled aside and swapped in on the UI thread with the notification, so the
					// list never sees it half built.
					final List<PrintTask> shown = new ArrayList<PrintTask>();
					for (int i = 0; i < keptAll.size(); i++) {
						PrintTask task = keptAll.get(i);
						if (PrintTask.TaskType.ITEM == task.getType()
								|| PrintTask.TaskType.MENU == task.getType()) {
							shown.add(task);
						}
					}

					TaskToBePrintedListActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							tasks = shown;
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		AppActivityManager.getInstance().removeActivity(this);
		// Cancelling stops further ticks from reading the queues and posting to this finished
		// activity, though a tick that is already running still completes.
		refreshTimer.cancel();
		super.onDestroy();
	}

	private final class TaskItemHolder {
		TextView tableNameText;
		TextView detailText;
		TextView createTimeText;
		Button cancelButton;
		TextView typeText;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home : {
				// Home always closes this screen; there is no first-run check here.
				this.finish();
			}
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
