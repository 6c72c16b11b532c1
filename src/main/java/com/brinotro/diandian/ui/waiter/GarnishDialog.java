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

/**
 * Edits garnish quantities on target, which is built from the passed item by its copy constructor.
 * The listener receives target only when the positive button is pressed.
 */
public final class GarnishDialog implements OnClickListener {
	private Activity activity;
	private DataManager dataStore;

	private TextView titleView;

	private AlertDialog.Builder dialogBuilder;
	private OrderCart.DishOrderItem target;
	private List<Garnish> garnishes;
	private ListView garnishList;

	/**
	 * The activity's application must be a MyApp, because dataManager is read through that cast.
	 */
	public GarnishDialog(Activity paramContext) {
		this.activity = paramContext;
		this.dataStore = ((MyApp) this.activity.getApplication()).dataStore;
		this.dialogBuilder = new AlertDialog.Builder(this.activity);
		View localView = LayoutInflater.from(paramContext).inflate(R.layout.waiter_side_dishes_view, null);
		this.dialogBuilder.setView(localView);
		this.garnishList = ((ListView) localView.findViewById(R.id.listview_garnish));
		this.titleView = ((TextView) localView.findViewById(R.id.txt_title));
		// Field initializers run before the constructor body, so adapter is already assigned here.
		this.garnishList.setAdapter(this.adapter);
		localView.findViewById(R.id.btn_clear_garnish).setOnClickListener(this);
	}

	private BaseAdapter adapter = new BaseAdapter() {
		public final int getCount() {
			return GarnishDialog.this.garnishes != null ? GarnishDialog.this.garnishes.size() : 0;
		}

		public final Object getItem(int paramInt) {
			if (GarnishDialog.this.garnishes != null) {
				return (Garnish) GarnishDialog.this.garnishes.get(paramInt);
			}
			return null;
		}

		public final long getItemId(int paramInt) {
			return paramInt;
		}

		// Rows are recycled, so every bind resets the decrease button and amount background and
		// rebinds both click listeners. The listeners capture this row's garnish.
		public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
			GarnishDialog.GarnishItemHolder localGarnishItemHolder;
			if (paramView == null) {
				paramView = LayoutInflater.from(GarnishDialog.this.activity).inflate(R.layout.waiter_side_dishes_list_item, paramViewGroup, false);
				localGarnishItemHolder = new GarnishDialog.GarnishItemHolder();
				localGarnishItemHolder.nameView = ((TextView) paramView.findViewById(R.id.txt_name));
				localGarnishItemHolder.amountView = ((TextView) paramView.findViewById(R.id.txt_amount));
				localGarnishItemHolder.decreaseButton = ((ImageButton) paramView.findViewById(R.id.btn_decrease));
				paramView.setTag(localGarnishItemHolder);
			} else {
				localGarnishItemHolder = (GarnishDialog.GarnishItemHolder) paramView.getTag();
			}
			// Reads target, so showGarnishDialog must have set it before the list is drawn.
			final Garnish garnish = (Garnish) getItem(paramInt);
			paramView.setOnClickListener(new OnClickListener() {
				public final void onClick(View paramView) {
					GarnishDialog.this.addGarnish(garnish);
				}
			});
			localGarnishItemHolder.decreaseButton.setOnClickListener(new OnClickListener() {
				public final void onClick(View paramView) {
					GarnishDialog.this.removeGarnish(garnish);
				}
			});
			localGarnishItemHolder.nameView.setText(garnish.name);
			// 8 hides the button and 0 later shows it (View.GONE, View.VISIBLE). This is the
			// unselected default.
			localGarnishItemHolder.decreaseButton.setVisibility(8);
			localGarnishItemHolder.amountView.setBackgroundResource(R.drawable.rectangle_gray);
			localGarnishItemHolder.amountView.setText("");
			// 在已选配菜中查找当前配菜，显示其已选数量
			for (Garnish option : GarnishDialog.this.target.options) {
				// Matching relies on Garnish.equals, not identity.
				if (!option.equals(garnish)) {
					continue;
				}
				// Only a positive quantity shows the decrease button, the red box and the count.
				if (Integer.valueOf(option.quantity).intValue() > 0) {
					localGarnishItemHolder.decreaseButton.setVisibility(0);
					localGarnishItemHolder.amountView.setBackgroundResource(R.drawable.rectangle_red);
					localGarnishItemHolder.amountView.setText(String.format("%d", Integer.valueOf(option.quantity)));
				}
				// Stops at the first matching option.
				break;
			}
			return paramView;
		}
	};

	synchronized void addGarnish(Garnish paramGarnish) {
		this.target.addOption(paramGarnish);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Looks up the garnish group of the dish's category. With no record, or no parsable group, the garnishes field
	 * is left as it is. On a fresh dialog it is null, and the toast branch runs.
	 */
	public final void showGarnishDialog(OrderCart.DishOrderItem paramDishOrderItem,
			final GarnishDialog.OnGarnishPickedListener paramOnGarnishPickedListener) {
		target = new OrderCart.DishOrderItem(paramDishOrderItem);
		SyncRecord localSyncRecord = dataStore.getMiscByReferer(paramDishOrderItem.dish.categoryId);
		if (localSyncRecord != null) {
			GarnishGroup localGarnishGroup = GarnishGroup.fromRecord(localSyncRecord);
			if (localGarnishGroup != null)
				this.garnishes = localGarnishGroup.garnishes;
		}
		// A null or empty list shows a toast instead of the dialog.
		if ((this.garnishes != null) && (this.garnishes.size() != 0)) {
			String str = String.format("编辑配菜(%s)", new Object[] { paramDishOrderItem.dish.caption });
			this.titleView.setText(str);
			// A null listener is allowed; pressing the button then does nothing.
			this.dialogBuilder.setPositiveButton(17039370,
					new android.content.DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface paramDialogInterface,
						int paramInt) {
					if (paramOnGarnishPickedListener != null) {
						paramOnGarnishPickedListener.onPicked(GarnishDialog.this.target);
					}
				}
			});
			this.dialogBuilder.setNegativeButton(17039360,
					new android.content.DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface paramDialogInterface,
						int paramInt) {
				}
			});
			this.dialogBuilder.create().show();
			return;
		}
		ToastUtil.show(this.activity, "该菜品没有配菜");
	}

	/**
	 * Delegates to target.removeOption and redraws rows. It is synchronized on the dialog, like
	 * addGarnish.
	 */
	synchronized void removeGarnish(Garnish paramGarnish) {
		this.target.removeOption(paramGarnish);
		this.adapter.notifyDataSetChanged();
	}

	public final void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.btn_clear_garnish:
			// Clears every option of target, not just the visible ones. The outcome is kept only
			// if the positive button is pressed.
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
		public abstract void onPicked(OrderCart.DishOrderItem paramDishOrderItem);
	}
}
