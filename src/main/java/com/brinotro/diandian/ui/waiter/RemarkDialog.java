/*
 * Edits one cart item's remark in a dialog that combines a free-text field with a list of preset
 * remarks. show collects shop-wide presets from records of type 2 plus the dish's own record, and
 * falls back to a resource array when both are empty. One builder and one content view are reused
 * for every dialog. Tapping a preset appends it to the input with a semicolon separator. A row is
 * checked when the input, split on ";", contains its text. OK stores the text on the item and
 * informs the callback, but only when a callback was given.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.model.StringList;
import com.brinotro.diandian.model.SyncRecord;

import java.util.ArrayList;
import java.util.List;

public final class RemarkDialog implements AdapterView.OnItemClickListener {

	private AlertDialog.Builder dialogBuilder;

	private Activity activity;

	private ListView remarkList;

	private View contentView;

	private EditText remarkInput;

	/**
	 * Replaced on each show; null before the first show, which the adapter treats as an empty
	 * list.
	 */
	private List<String> remarks;

	private DataManager shopData;

	public RemarkDialog(Activity activity) {

		this.activity = activity;
		shopData = ((MyApp) activity.getApplication()).dataStore;
		dialogBuilder = new AlertDialog.Builder(activity);
		contentView = LayoutInflater.from(activity).inflate(R.layout.waiter_menu_remark_view, null);

		dialogBuilder.setView(contentView);

		remarkInput = (EditText) contentView.findViewById(R.id.edt_remark);
		remarkList = (ListView) contentView.findViewById(R.id.listview_remark);
		// adapter is set by a field initializer, which Java runs before this constructor body, so
		// it is already non-null here.
		remarkList.setAdapter(adapter);
		remarkList.setOnItemClickListener(this);
	}

	public void show(final OrderCart.OrderItem order, final RemarkCallback callback) {

		String dishId = null;
		if(order instanceof OrderCart.DishOrderItem) {
			dishId = ((OrderCart.DishOrderItem) order).dish.id;
		}

		// Each type-2 record contributes its dataJson string as one preset.
		List<SyncRecord> records = shopData.loadMiscByType(2);

		ArrayList<String> remarks = new ArrayList<String>();

		for(SyncRecord r:records) {
			remarks.add(r.dataJson);
		}

		// Only dish lines have an id, so set meals get the shop-wide presets alone.
		if (dishId != null) {
			SyncRecord record = shopData.getMisc(dishId);
			if (record != null) {
				StringList sl = StringList.fromRecord(record);
				if (sl != null) {
					remarks.addAll(sl.items);
				}
			}
		}

		// The resource list is used only when neither source gave any preset.
		if(remarks.size() == 0) {
			String[] r = activity.getResources().getStringArray(R.array.remarks);

			for(String rk: r) {
				remarks.add(rk);
			}
		}

		this.remarks = remarks;

		String remark = order.getRemark();
		// An empty remark empties the input, which an earlier show() may have filled.
		remarkInput.setText(remark);

		dialogBuilder.setTitle(String.format("编辑备注(%s)", order.getName()));
		// The builder is shared, so these listeners replace those of any earlier show and capture
		// this call's order and callback.
		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(callback != null) {
					String remarkText = remarkInput.getText().toString();
					order.setRemark(remarkText);
					callback.onRemarkChanged(remarkText);
				}
			}
		});
		dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// dismiss
			}
		});

		// show; the content view leaves the dialog of an earlier show() first
		if (contentView.getParent() != null)
			((ViewGroup) contentView.getParent()).removeView(contentView);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return remarks != null ? remarks.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return remarks != null ? remarks.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.waiter_menu_remark_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.text = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String remarkText = (String) getItem(position);
			viewHolder.text.setText(remarkText);

			// The check state is recomputed on every bind, so it follows the current input. Only
			// ASCII ";" separates here, while onItemClick also accepts a trailing full-width "；".
			// E.g. input "少辣;不要葱" checks the rows 少辣 and 不要葱.
			String inputString = remarkInput.getText().toString();
			// The row is cleared first so a preset no longer in the input shows unchecked.
			remarkList.setItemChecked(position, false);

			if(!TextUtils.isEmpty(inputString)) {
				for(String remark:inputString.split(";")) {
					if(remark.equals(remarkText)) {
						remarkList.setItemChecked(position, true);
						break;
					}
				}
			}
			return convertView;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		String remark = remarks.get(position);
		String input = remarkInput.getText().toString();
		// This is a substring test, so the preset 不要葱 is not added when the input already holds
		// 不要葱花.
		if(!input.contains(remark)) {
			// Example: input 少辣 plus preset 加饭 gives "少辣;加饭". An input ending in "；" gets no extra
			// separator, and an empty input becomes just 加饭.
			boolean semiColonEndIsPresent = input.endsWith(";") || input.endsWith("；");
			if(!semiColonEndIsPresent && !"".equals(input))
				input = input + ";";

			input = input + remark;

			remarkInput.setText(input);
		}
	}

	private final class ViewHolder {
		TextView text;
	}

	public interface RemarkCallback {
		void onRemarkChanged(String newRemark);
	}
}
