/*
 * Shows the devices fetched by DeviceTask.loadDeviceInfo in a list and lets the administrator
 * unregister one with a long press and a confirmation. One callback class handles both task
 * results: a finished unregister (task id 3) triggers a fresh load, and a finished load (task id
 * 4) replaces the devices list. The adapter is created the first time a load succeeds and is only
 * notified after that. The adapter reads the activity's devices field directly rather than holding
 * its own copy.
 */
package com.brinotro.diandian.ui.admin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.task.DeviceTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DialogUtils;

import java.util.List;

public class AdminDeviceActivity extends ListActivity implements AdapterView.OnItemLongClickListener {
	/**
	 * Stays null until the first successful load, which decides between creating it and notifying
	 * it.
	 */
	DeviceAdapter adapter;
	/**
	 * Replaced on every successful load. Because the adapter is only created after this is set,
	 * getCount never sees it null.
	 */
	List<DeviceRecord> devices;
	private AlertDialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppActivityManager.getInstance().pushActivity(this);
		
		getActionBar().setHomeButtonEnabled(true);
		
		getListView().setOnItemLongClickListener(this);
		// The list stays empty until the task result arrives in LoadCallback.
		loadDevices();
	}
	
	@Override
	protected void onDestroy() {
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	private void loadDevices() {
		DeviceTask task = new DeviceTask(this,new LoadCallback(this));
		task.loadDeviceInfo();
	}

	private final class DeviceAdapter extends BaseAdapter {
    	private LayoutInflater inflater;

    	public DeviceAdapter() {
    		this.inflater = LayoutInflater.from(AdminDeviceActivity.this);
    	}

		@Override
		public int getCount() {
        	return devices.size();
		}

		@Override
		public Object getItem(int i) {
			return devices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the id, since records are only looked up by position.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null) {
				convertView = inflater.inflate(android.R.layout.select_dialog_item,null);
				holder = new ViewHolder();
				holder.label = (TextView)convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			DeviceRecord device = devices.get(position);
			// Stays empty for any type outside 0 to 2, so such a device shows a blank row.
			String tip = "";
			// device type: 0 ordering, 1 kitchen, 2 electronic menu
			switch (device.type) {
			case 0:
				tip = String.format("(%s) %s", "点餐", device.name);
				break;
			case 1:
				tip = String.format("(%s) %s", "厨房", device.name);
				break;
			case 2:
				tip = String.format("(%s) %s", "电子菜谱", device.name);
				break;
			}
			holder.label.setText(tip);
			return convertView;
		}
		private final class ViewHolder {
			TextView label;
		}
		
	}
	
	final class LoadCallback extends TaskCallback {	
		public LoadCallback(Context context) {
			super(context);
		}
		@Override
		public void handleError(int taskId, Exception err) {
			DialogUtils.setShowing(loadingDialog, true);
			super.handleError(taskId, err);
		}
		
		@Override
		protected void handleResult(int taskId, Object obj) {
			DialogUtils.setShowing(loadingDialog, true);
			// Results that arrive after the activity has started finishing are dropped.
			if (isFinishing())
				return;
			// 3: device unregistered, 4: device list loaded
			switch (taskId) {
			case 3:
				// Reloading after an unregister refreshes the list from the source instead of
				// removing the row locally.
				loadDevices();
				break;
			case 4:
				// A null result means the load failed: the message is shown and the previous list,
				// if any, is kept.
				if (obj==null) {
					DialogUtils.showMessage("提示", "获取设备列表失败", AdminDeviceActivity.this).show();
				} else {
					// Swapping the reference and then notifying is enough, because the adapter
					// reads this field on every call.
					devices = (List<DeviceRecord>)obj;
					if (adapter==null) {
						adapter = new DeviceAdapter();
						setListAdapter(adapter);
					}
					else
						adapter.notifyDataSetChanged();
				}
				break;
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Captured as final so the nested confirmation listener can use its id.
		final DeviceRecord device = devices.get(position);
		new AlertDialog.Builder(this)
		.setTitle(device.name)
		.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					DialogUtils.showMessageDialog("提示","确定要删除该项吗？",AdminDeviceActivity.this,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// A new LoadCallback routes the unregister result (task id 3) back
								// into a reload.
								new DeviceTask(AdminDeviceActivity.this, new LoadCallback(AdminDeviceActivity.this)).unregisterDevice(device.id);
								break;
							}
						}
					}).show();
					break;
				}
			}
		}).create().show();
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes the screen directly, since nothing here is edited locally.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
