package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.model.Garnish;
import com.brinotro.diandian.widget.NumberView;

/**
 * Edits the lines of the waiter's cart: the quantity of each line, and through the item menu the
 * remark or the garnishes of a dish line. Every change is written into the cart at once.
 */
public final class DishEditDialog {

	Activity activity;

	private OrderCart cart;

	private OnDishEditListener listener;

	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return cart.items.size();
		}

		@Override
		public Object getItem(int position) {
			return cart.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			OrderCart.OrderItem item = (OrderCart.OrderItem) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.waiter_cart_list_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.title)).setText(item.getName());
			((TextView) convertView.findViewById(R.id.price)).setText(String.format("%.1f/%s", item.getPrice(), item.getUnit()));
			TextView remarkView = (TextView) convertView.findViewById(R.id.txt_remark);
			String remark = item.getRemark();
			remarkView.setVisibility(remark != null && remark.length() > 0 ? View.VISIBLE : View.GONE);
			remarkView.setText(remark);

			NumberView countView = (NumberView) convertView.findViewById(R.id.count_view);
			countView.setOnCountChangeListener(null);
			countView.setFloatMode(item instanceof OrderCart.DishOrderItem && ((OrderCart.DishOrderItem) item).dish.inputAmount);
			countView.setAmount(item.getCount());
			countView.setOnCountChangeListener(new NumberView.OnCountChangeListener() {
				@Override
				public void onCountChanged(double amount) {
					// A count of 0 removes the line from the cart.
					cart.updateQuantity(position, amount);
					if (amount <= 0) {
						adapter.notifyDataSetChanged();
					}
				}
			});

			final LinearLayout garnishLayout = (LinearLayout) convertView.findViewById(R.id.items_linear);
			garnishLayout.removeAllViews();
			if (item instanceof OrderCart.DishOrderItem) {
				for (Garnish garnish : ((OrderCart.DishOrderItem) item).options) {
					final View row = LayoutInflater.from(activity).inflate(R.layout.waiter_temp_garnish_list_item, garnishLayout, false);
					((TextView) row.findViewById(R.id.title)).setText(garnish.name);
					((TextView) row.findViewById(R.id.price)).setText(String.format("%.1f/%s", garnish.price, garnish.unit));
					NumberView garnishCount = (NumberView) row.findViewById(R.id.count_view);
					garnishCount.setAmount(garnish.quantity);
					final Garnish rowGarnish = garnish;
					garnishCount.setOnCountChangeListener(new NumberView.OnCountChangeListener() {
						public final void onCountChanged(double amount) {
							// Truncates the count, so 2.7 becomes 2.
							rowGarnish.quantity = (int) amount;
							DishEditDialog.updateGarnish(DishEditDialog.this, position, rowGarnish);
							// Only a count of exactly 0 removes the row. updateGarnish still receives the
							// zero quantity first.
							if (amount == 0.0D)
								garnishLayout.removeView(row);
							DishEditDialog.this.refresh();
						}
					});
					garnishLayout.addView(row);
				}
			}
			return convertView;
		}
	};

	public DishEditDialog(Activity activity, OrderCart cart, OnDishEditListener listener) {
		this.activity = activity;
		this.cart = cart;
		this.listener = listener;
	}

	public void show() {
		ListView listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showItemMenu(position);
			}
		});
		new AlertDialog.Builder(activity).setTitle("已点菜品").setView(listView)
				.setPositiveButton(android.R.string.ok, listener.closeButton()).show();
	}

	/**
	 * A dish line offers its remark and its garnishes; a set meal line only its remark.
	 */
	void showItemMenu(final int position) {
		final OrderCart.OrderItem orderItem = cart.items.get(position);
		if (!(orderItem instanceof OrderCart.DishOrderItem)) {
			new RemarkDialog(activity).show(orderItem, new RemarkDialog.RemarkCallback() {
				public final void onRemarkChanged(String remark) {
					refresh();
				}
			});
			return;
		}
		final OrderCart.DishOrderItem item = (OrderCart.DishOrderItem) orderItem;
		new AlertDialog.Builder(activity).setTitle(item.getName())
				.setItems(new String[] { "编辑备注", "编辑配菜" }, new DialogInterface.OnClickListener() {
					/**
					 * Option 0 edits the item's remark in place. Option 1 opens the garnish picker.
					 * Other indexes do nothing.
					 */
					public void onClick(DialogInterface dialog, int which)
					{
					  switch (which)
					  {
					  default:
					    return;
					  case 0:
					    new RemarkDialog(activity).show(item, new RemarkDialog.RemarkCallback() {
					      public final void onRemarkChanged(String remark) {
					        item.remark = remark;
					        DishEditDialog.this.adapter.notifyDataSetChanged();
					      }
					    });
					    return;
					  case 1:
					    new GarnishDialog(activity).showGarnishDialog(item, new GarnishDialog.OnGarnishPickedListener() {
					      public final void onPicked(OrderCart.DishOrderItem pickedItem) {
					        // GarnishDialog hands back its own DishOrderItem, so the picked item must be written
					        // back at this position.
					        DishEditDialog.updateItem(DishEditDialog.this, position, pickedItem);
					        DishEditDialog.this.adapter.notifyDataSetChanged();
					      }
					    });
					    return;
					  }
					}
				}).show();
	}

	void refresh() {
		adapter.notifyDataSetChanged();
		if (listener != null) {
			listener.onDishEdited();
		}
	}

	static void updateItem(DishEditDialog dialog, int position, OrderCart.DishOrderItem item) {
		dialog.cart.items.set(position, item);
		dialog.refresh();
	}

	static void updateGarnish(DishEditDialog dialog, int position, Garnish garnish) {
		OrderCart.OrderItem item = dialog.cart.items.get(position);
		if (item instanceof OrderCart.DishOrderItem) {
			((OrderCart.DishOrderItem) item).setOptionCount(garnish);
		}
	}

	public interface OnDishEditListener {
		void onDishEdited();

		/**
		 * Button handler that does nothing: the edits are already in the cart.
		 */
		default DialogInterface.OnClickListener closeButton() {
			return new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which)
				{
				}
			};
		}
	}
}
