/*
 * Shows a dialog that lists the garnishes of a dish's category and lets the waiter set how many of
 * each go with one order item. showGarnishDialog builds a working DishOrderItem from the given
 * item, loads the garnish list through DataManager and shows the dialog. Tapping a row calls
 * addGarnish, the row's decrease button calls removeGarnish, and the clear button empties the
 * item's options; each of these then refreshes the list adapter. The adapter reads garnishes for
 * its rows and target's options for their counts, so showGarnishDialog must set both before the
 * list draws. Pressing OK passes target to the OnGarnishPickedListener.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.model.Garnish;
import com.brinotro.diandian.model.GarnishGroup;
import com.brinotro.diandian.model.SyncRecord;

import java.util.List;

public final class GarnishDialog implements OnClickListener {
	private Activity activity;
	private DataManager dataStore;

	private TextView titleView;

	private AlertDialog.Builder dialogBuilder;
	/**
	 * Working item that the dialog edits; it is replaced on every showGarnishDialog call and
	 * handed to the listener on OK.
	 */
	private OrderCart.DishOrderItem target;
	private List<Garnish> garnishes;
	private ListView garnishList;

	/**
	 * The activity's application must be a MyApp, because dataStore is read through that cast.
	 */
	public GarnishDialog(Activity activity) {
		this.activity = activity;
		this.dataStore = ((MyApp) this.activity.getApplication()).dataStore;
		this.dialogBuilder = new AlertDialog.Builder(this.activity);
		View view = LayoutInflater.from(activity).inflate(R.layout.waiter_side_dishes_view, null);
		this.dialogBuilder.setView(view);
		this.garnishList = ((ListView) view.findViewById(R.id.listview_garnish));
		this.titleView = ((TextView) view.findViewById(R.id.txt_title));
		// The adapter field initializer has already run before this constructor body, so adapter
		// is non-null here.
		this.garnishList.setAdapter(this.adapter);
		view.findViewById(R.id.btn_clear_garnish).setOnClickListener(this);
	}

	/**
	 * Rows come from garnishes, and each row's count comes from target.options, so a garnish with
	 * no matching option, or with a quantity of 0, shows as unselected.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		public final int getCount() {
			return GarnishDialog.this.garnishes != null ? GarnishDialog.this.garnishes.size() : 0;
		}

		public final Object getItem(int position) {
			if (GarnishDialog.this.garnishes != null) {
				return GarnishDialog.this.garnishes.get(position);
			}
			return null;
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			GarnishDialog.GarnishItemHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(GarnishDialog.this.activity).inflate(R.layout.waiter_side_dishes_list_item, parent, false);
				holder = new GarnishDialog.GarnishItemHolder();
				holder.nameView = ((TextView) convertView.findViewById(R.id.txt_name));
				holder.amountView = ((TextView) convertView.findViewById(R.id.txt_amount));
				holder.decreaseButton = ((ImageButton) convertView.findViewById(R.id.btn_decrease));
				convertView.setTag(holder);
			} else {
				holder = (GarnishDialog.GarnishItemHolder) convertView.getTag();
			}
			final Garnish garnish = (Garnish) getItem(position);
			// Listeners are set again on every bind, because a recycled row would otherwise keep
			// the listener of the garnish it showed before.
			convertView.setOnClickListener(new OnClickListener() {
				public final void onClick(View v) {
					GarnishDialog.this.addGarnish(garnish);
				}
			});
			holder.decreaseButton.setOnClickListener(new OnClickListener() {
				public final void onClick(View v) {
					GarnishDialog.this.removeGarnish(garnish);
				}
			});
			holder.nameView.setText(garnish.name);
			// GONE hides the button and VISIBLE later shows it. This is the
			// unselected default.
			holder.decreaseButton.setVisibility(View.GONE);
			// The amount view is also reset to gray and empty, since a recycled row may still
			// carry a red count from another garnish.
			holder.amountView.setBackgroundResource(R.drawable.rectangle_gray);
			holder.amountView.setText("");
			// 在已选配菜中查找当前配菜，显示其已选数量
			for (Garnish option : GarnishDialog.this.target.options) {
				if (!option.equals(garnish)) {
					continue;
				}
				// A matching option with quantity 0 stays unselected; for example, quantity 2
				// shows a red "2" and the decrease button.
				if (option.quantity > 0) {
					holder.decreaseButton.setVisibility(View.VISIBLE);
					holder.amountView.setBackgroundResource(R.drawable.rectangle_red);
					holder.amountView.setText(String.format("%d", option.quantity));
				}
				// Only the first option that equals this garnish is used.
				break;
			}
			return convertView;
		}
	};

	/**
	 * The change goes through target's addOption; the refresh makes getView re-read every count.
	 */
	synchronized void addGarnish(Garnish garnish) {
		this.target.addOption(garnish);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Looks up the garnish group of the dish's category. With no record, or no parsable group, the garnishes field
	 * is left as it is. On a fresh dialog it is null, and the toast branch runs.
	 */
	public final void showGarnishDialog(OrderCart.DishOrderItem item,
			final GarnishDialog.OnGarnishPickedListener listener) {
		target = new OrderCart.DishOrderItem(item);
		SyncRecord record = dataStore.getMiscByReferer(item.dish.categoryId);
		if (record != null) {
			GarnishGroup group = GarnishGroup.fromRecord(record);
			if (group != null)
				this.garnishes = group.garnishes;
		}
		// A null or empty list skips the dialog and falls through to the toast.
		if ((this.garnishes != null) && (this.garnishes.size() != 0)) {
			this.titleView.setText(String.format("编辑配菜(%s)", item.dish.caption));
			// The buttons are set again on each call so that OK captures this call's listener;
			// cancel does nothing, so the listener is not called and target is only replaced by
			// the next call.
			this.dialogBuilder.setPositiveButton(android.R.string.ok,
					new android.content.DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog,
						int which) {
					if (listener != null) {
						listener.onPicked(GarnishDialog.this.target);
					}
				}
			});
			this.dialogBuilder.setNegativeButton(android.R.string.cancel,
					new android.content.DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog,
						int which) {
				}
			});
			// Each call creates and shows a new dialog from the same builder and content view.
			this.dialogBuilder.create().show();
			return;
		}
		ToastUtil.show(this.activity, "该菜品没有配菜");
	}

	synchronized void removeGarnish(Garnish garnish) {
		this.target.removeOption(garnish);
		this.adapter.notifyDataSetChanged();
	}

	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear_garnish:
			// Empties every option of target, so all rows redraw unselected; other view ids fall
			// to default and do nothing.
			this.target.options.clear();
			this.adapter.notifyDataSetChanged();
		default:
			return;
		}
	}

	private final class GarnishItemHolder {
		ImageButton decreaseButton;
		TextView amountView;
		TextView nameView;

		private GarnishItemHolder() {
		}
	}

	public static abstract interface OnGarnishPickedListener {
		public abstract void onPicked(OrderCart.DishOrderItem item);
	}
}
