/*
 * Lists global remarks, which are type-2 misc records from the data store, showing each one's
 * dataJson text. The add button and the Edit item of the long-press menu share one text dialog
 * that creates or updates a remark through MiscTask, while the Delete item calls MiscTask right
 * away with no confirmation. Every task reports to RemarkCallback, which shows a toast chosen by
 * result code and reloads the adapter. The activity registers with AppActivityManager on create
 * and removes itself on destroy.
 */
package com.brinotro.diandian.ui.admin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.adapter.DataListAdapter;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.task.MiscTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;

import java.util.List;

public class AdminMenuGlobalRemarkActivity extends ListActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener {

	private RemarkAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_admin_global_remarks);
		// Paired with removeActivity in onDestroy.
		AppActivityManager.getInstance().pushActivity(this);

		getActionBar().setHomeButtonEnabled(true);

		findViewById(R.id.btn_add).setOnClickListener(this);
		getListView().setOnItemLongClickListener(this);

		adapter = new RemarkAdapter();
		setListAdapter(adapter);
		// Filled once here, then again after each task result in RemarkCallback.
		adapter.reload();

	}

	@Override
	protected void onDestroy() {
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private void showRemarkDialog(final SyncRecord remark) {
		String title = (remark != null) ? "修改备注" : "添加备注";

		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setView(input)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Passing true lets the dialog close on cancel.
					DialogUtils.setShowing(dialog, true);
					
				}
			}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String caption = input.getText().toString();
					
					// An empty caption shows an error, focuses the field and passes false so the
					// dialog stays open for a retry.
					if (TextUtils.isEmpty(caption)) {
						input.setError(getString(R.string.error_field_required));
						input.requestFocus();
						DialogUtils.setShowing(dialog, false);
						return;
					}
					
					// The callback, not this dialog, refreshes the list when the request ends.
					MiscTask task = new MiscTask(AdminMenuGlobalRemarkActivity.this, new RemarkCallback(AdminMenuGlobalRemarkActivity.this));
					if (remark != null) {
						task.update(remark.recordId, caption);
					} else {
						// The 2 must match the value passed to loadMiscByType in loadItems, or the new
						// remark will not appear in this list.
						task.save(null, caption, 2, null);
					}
					
					// The dialog closes as soon as the request starts; the list updates later when
					// RemarkCallback reloads.
					DialogUtils.setShowing(dialog, true);
				}
			}).create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			showRemarkDialog(null);
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button closes this screen.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// getItemAtPosition counts header rows, so the item matches the row that was pressed.
		final SyncRecord remark = (SyncRecord) parent.getItemAtPosition(position);

		new AlertDialog.Builder(this)
			.setItems(new String[] { "编辑", "删除" },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								showRemarkDialog(remark);
								break;
							case 1:
								MiscTask task = new MiscTask(AdminMenuGlobalRemarkActivity.this, new RemarkCallback(AdminMenuGlobalRemarkActivity.this));
								// Delete runs at once, with no confirm dialog.
								task.delete(remark.recordId);
								break;
							default:
								break;
							}
						}
					}).create().show();

		// False leaves the long press unconsumed.
		return false;
	}

	private final class RemarkAdapter extends DataListAdapter<SyncRecord> {

		@Override
		public List<SyncRecord> loadItems() {
			// Type 2 matches the value passed to save in showRemarkDialog, so new remarks appear
			// here.
			return ((MyApp) getApplication()).dataStore
					.loadMiscByType(2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			RemarkViewHolder holder;
			if (convertView == null) {
				v = LayoutInflater.from(parent.getContext()).inflate(
						android.R.layout.simple_selectable_list_item, parent,
						false);
				holder = new RemarkViewHolder();
				holder.title = (TextView) v.findViewById(android.R.id.text1);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (RemarkViewHolder) convertView.getTag();
			}

			SyncRecord item = (SyncRecord) getItem(position);
			// Each row shows the record's raw dataJson as its text.
			holder.title.setText(item.dataJson);

			return v;
		}

		private final class RemarkViewHolder {
			TextView title;
		}
	}
	
	private final class RemarkCallback extends TaskCallback {

		public RemarkCallback(Context context) {
			super(context);
		}

		@Override
		protected void handleResult(int what, Object result) {
			// Nothing is shown or reloaded once the activity is finishing.
			if (AdminMenuGlobalRemarkActivity.this.isFinishing()) {
				return;
			}
			
			// Result codes map to toasts as 1 add, 2 delete, 3 update; any other code shows no
			// toast but still reloads.
			switch (what) {
			case 1:
				ToastUtil.show(AdminMenuGlobalRemarkActivity.this, "添加备注成功");
				break;
			case 2:
				ToastUtil.show(AdminMenuGlobalRemarkActivity.this, "删除备注成功");
				break;
			case 3:
				ToastUtil.show(AdminMenuGlobalRemarkActivity.this, "修改备注成功");
				break;
			default:
				break;
			}
			adapter.reload();
		}
	}
}
