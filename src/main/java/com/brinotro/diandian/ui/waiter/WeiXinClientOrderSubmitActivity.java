/*
 * Turns one WeChat client order into a local cart, shows it as an editable list and submits it in
 * two steps. onCreate parses the order's JSON data into contact details, a total and OrderCart
 * items. The anonymous adapter renders cart.items and edits them in place through remark, garnish
 * and garnish-count controls. The submit button hands the cart and the order's header fields to
 * SyncTask, whose result reaches SubmitResultHandler; that handler then calls ClientOrderTask and
 * finishes the screen only when that second call reports 200. cart, clientOrder and totalView are
 * shared by all of these steps, so onCreate must have set clientOrder before any click is handled.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.api.OrderResult;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.ContactInfo;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.model.Garnish;
import com.brinotro.diandian.task.ClientOrderTask;
import com.brinotro.diandian.task.SyncTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.widget.NumberView;
import com.brinotro.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one WeChat client order passed in the "ClientOrder" extra and lets staff add remarks or
 * garnishes before submitting it. On a confirmed submit it sets RESULT_OK and
 * finishes.
 */
public class WeiXinClientOrderSubmitActivity extends ListActivity implements View.OnClickListener {
	/**
	 * Application-wide store taken from MyApp in onCreate; it serves the menu lookups while
	 * loading the cart and the RealName device preference used as the waiter on submit.
	 */
	private LocalCacheStore dataStore;
	TextView totalView;
	private TextView phoneView;
	private TextView nameView;
	private TextView addressView;
	/**
	 * Order taken from the intent; its data field is JSON that is parsed again with
	 * OrderDetail.fromJson each time a detail such as the sum, table name or address is needed.
	 */
	private OrderRecord clientOrder;
	/**
	 * The single cart behind the list and the submit call; the adapter, the dialogs and the
	 * garnish count listeners all read and change this same instance.
	 */
	OrderCart cart = new OrderCart();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// With an empty cart the submit button does nothing and shows no message.
			if (cart.items.size() > 0) {
				List<LocalBill.PaymentChannel> payments = null;
				// Only payState 1 creates a payment entry; any other value submits with payments
				// left null.
				if (clientOrder.payState == 1) {
					// already paid through WeChat: record the whole sum as one payment
					payments = new ArrayList<LocalBill.PaymentChannel>();
					payments.add(new LocalBill.PaymentChannel(1, "微信点餐", OrderRecord.OrderDetail.fromJson(clientOrder.data)
							.getSum().doubleValue(), "微信点餐", new LocalBill.PaymentChannel.WeixinDetail(clientOrder.id)));
				}
				// The same order id is later passed to ClientOrderTask once the sync step
				// succeeds.
				String orderId = clientOrder.id;
				String tableName = OrderRecord.OrderDetail.fromJson(clientOrder.data).tableName;
				int type = clientOrder.type;
				String waiter = this.dataStore.getDevicePref("RealName");
				// Type 2 and type 1 replace the table name with fixed labels; any other type keeps
				// the table name from the order data.
				switch (type) {
				case 2:
					tableName = "打包";
					break;
				case 1:
					tableName = "外卖";
					break;
				}

				// After the waiter come the order's contact info, a fixed 1, the order type, the
				// payment list (null unless payState was 1) and the cart converted by
				// toReportItems for that type.
				new SyncTask(this, new SubmitResultHandler(this)).submitOrder(orderId, tableName, waiter,
						OrderRecord.OrderDetail.fromJson(clientOrder.data).address, 1, type, payments,
						this.cart.toReportItems(clientOrder.type));
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_order_submit);
		// Must be set before the cart is filled below, because the menu lookups go through it.
		this.dataStore = ((MyApp) getApplication()).dataStore;
		getActionBar().setHomeButtonEnabled(true);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		this.totalView = ((TextView) findViewById(R.id.total));
		this.phoneView = ((TextView) findViewById(R.id.txt_phone));
		this.nameView = ((TextView) findViewById(R.id.txt_name));
		this.addressView = ((TextView) findViewById(R.id.txt_address));
		// The activity needs this extra, since the type check on the next line reads it at once.
		this.clientOrder = ((OrderRecord) getIntent().getSerializableExtra("ClientOrder"));
		// Only type 1 orders show the take-out contact block.
		if (1 == this.clientOrder.type) {
			findViewById(R.id.layout_take_out).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_take_out).setVisibility(View.GONE);
		}
		// The adapter reads cart.items directly on each call instead of keeping its own list.
		setListAdapter(this.adapter);
		OrderRecord.OrderDetail detail = OrderRecord.OrderDetail.fromJson(this.clientOrder.data);
		// Two decimals, so a sum of 36.5 shows as ￥36.50.
		this.totalView.setText(String.format("￥%.2f", detail.getSum()));
		ContactInfo contactInfo = detail.address;
		// With no address the three contact views keep whatever the layout gives them.
		if (contactInfo != null) {
			this.phoneView.setText(contactInfo.phone);
			this.nameView.setText(contactInfo.name);
			this.addressView.setText(contactInfo.address);
		}
		// Set meals are added before single dishes, so they come first in the list.
		List<OrderRecord.OrderDetail.SetMealItem> setMealItemList = detail.setMeals;
		if (setMealItemList != null) {
			for (OrderRecord.OrderDetail.SetMealItem setMeal : setMealItemList) {
				this.cart.addItem(new OrderCart.SetmealOrderItem(setMeal));
			}
		}
		List<OrderRecord.OrderDetail.OrderItem> orderItemList = detail.items;
		if (orderItemList != null) {
			for (OrderRecord.OrderDetail.OrderItem orderItem : orderItemList) {
				// An unknown menu id falls back to a default dish. Either way, the caption and
				// price are then overwritten from the order line, so the list shows the order's
				// own values.
				Dish menuItem = this.dataStore.getMenu(orderItem.menuId);
				if (null == menuItem) {
					menuItem = Dish.createDefault();
				}
				menuItem.setCaption(orderItem.caption);
				menuItem.price = orderItem.price;
				double amount = orderItem.count;
				this.cart.addDish(menuItem, amount);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Binds each cart item to a client_order_detail_item row; list positions index straight into
	 * cart.items.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public final int getCount() {
			return WeiXinClientOrderSubmitActivity.this.cart != null ? WeiXinClientOrderSubmitActivity.this.cart.items.size()
					: 0;
		}

		@Override
		public final Object getItem(int position) {
			return WeiXinClientOrderSubmitActivity.this.cart != null ? WeiXinClientOrderSubmitActivity.this.cart.items.get(position)
					: null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			final OrderCart.OrderItem item = ((OrderCart.OrderItem) getItem(position));
			final ViewHolder holder;
			// A new row inflates the layout and caches its child views in a ViewHolder kept as the
			// tag; a recycled row reuses that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_order_detail_item, parent,
						false);
				holder = new ViewHolder();
				holder.titleView = ((TextView) convertView.findViewById(R.id.title));
				holder.priceView = ((TextView) convertView.findViewById(R.id.price));
				holder.countView = ((TextView) convertView.findViewById(R.id.txt_count));
				holder.remarkView = ((TextView) convertView.findViewById(R.id.txt_remark));
				holder.garnishLayout = ((LinearLayout) convertView.findViewById(R.id.items_linear));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText(item.getName());
			// A price of 12 with unit kg shows as 12.0/kg.
			holder.priceView.setText(String.format("%.1f/%s", item.getPrice(),
					item.getUnit()));
			holder.countView.setText(String.format("%.1f", item.getCount()));
			String remark = item.getRemark();
			// Rows are recycled, so an empty remark hides and clears the view to drop text left
			// from a previous item.
			if ((remark != null) && (!remark.equals(""))) {
				holder.remarkView.setVisibility(View.VISIBLE);
				holder.remarkView.setText(remark);
			} else {
				holder.remarkView.setVisibility(View.GONE);
				holder.remarkView.setText("");
			}
			// Cleared on every bind because a recycled row still holds garnish views from the item
			// it showed before.
			holder.garnishLayout.removeAllViews();
			if ((item instanceof OrderCart.DishOrderItem)) {
				OrderCart.DishOrderItem dishItem = (OrderCart.DishOrderItem) item;
				if ((dishItem.options == null) || (dishItem.options.size() <= 0)) {
					holder.garnishLayout.setVisibility(View.GONE);
				} else {
					for (final Garnish garnish : dishItem.options) {
						final View garnishView = LayoutInflater.from(parent.getContext()).inflate(
								R.layout.waiter_temp_garnish_list_item, parent, false);
						TextView garnishTitle = (TextView) garnishView.findViewById(R.id.title);
						TextView garnishPrice = (TextView) garnishView.findViewById(R.id.price);
						NumberView garnishCount = (NumberView) garnishView.findViewById(R.id.count_view);
						garnishTitle.setText(garnish.name);
						garnishPrice.setText(String.format("%.1f/%s", garnish.price, garnish.unit));
						garnishCount.setAmount(garnish.quantity);
						garnishCount.setOnCountChangeListener(new NumberView.OnCountChangeListener() {
							@Override
							public void onCountChanged(double amount) {
								// Truncates the new amount, so 2.5 becomes 2.
								garnish.quantity = (int) amount;
								// The item is fetched again by position; only type 0, a dish, has
								// its option count updated.
								OrderCart.OrderItem orderItem = WeiXinClientOrderSubmitActivity.this.cart.items.get(position);
								if (orderItem.getType() == 0) {
									OrderCart.DishOrderItem dishOrderItem = (OrderCart.DishOrderItem) orderItem;
									dishOrderItem.setOptionCount(garnish);
								}
								// A garnish set to zero is taken out of the row at once.
								if (amount == 0.0D) {
									holder.garnishLayout.removeView(garnishView);
								}
								// recompute the order total
								double sum = 0.0D;
								// The total is the sum of getTotal over every cart item. Items of
								// 12.5 and 8 show 20.5, with one decimal, unlike the two-decimal
								// total set in onCreate.
								for (OrderCart.OrderItem o : WeiXinClientOrderSubmitActivity.this.cart.items) {
									sum += o.getTotal();
								}
								WeiXinClientOrderSubmitActivity.this.totalView.setText(String.format("合计：￥%.1f",
										sum));
							}
						});
						holder.garnishLayout.addView(garnishView);
					}
					holder.garnishLayout.setVisibility(View.VISIBLE);
				}
			} else {
				holder.garnishLayout.setVisibility(View.GONE);
			}
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// dishes can also get garnishes; other items only a remark
					String[] menu = (item instanceof OrderCart.DishOrderItem) ? new String[] { "添加备注", "添加配菜" }
							: new String[] { "添加备注" };
					new AlertDialog.Builder(WeiXinClientOrderSubmitActivity.this).setTitle(item.getName())
							.setItems(menu, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Index 1 exists only in the dish menu, so the cast to
									// DishOrderItem below holds.
									switch (which) {
									case 0:
										new RemarkDialog(WeiXinClientOrderSubmitActivity.this).show(item,
												new RemarkDialog.RemarkCallback() {
													@Override
													public void onRemarkChanged(String info) {
														item.setRemark(info);
														WeiXinClientOrderSubmitActivity.this.adapter.notifyDataSetChanged();
													}
												});
										break;
									case 1:
										new GarnishDialog(WeiXinClientOrderSubmitActivity.this).showGarnishDialog(
												(OrderCart.DishOrderItem) item,
												new GarnishDialog.OnGarnishPickedListener() {
													@Override
													public void onPicked(OrderCart.DishOrderItem dishOrderItem) {
														// The item returned by the dialog replaces the one
														// at this row's position, and the list redraws.
														WeiXinClientOrderSubmitActivity.this.cart.items.remove(position);
														WeiXinClientOrderSubmitActivity.this.cart.items.add(position,
																dishOrderItem);
														WeiXinClientOrderSubmitActivity.this.adapter
																.notifyDataSetChanged();
													}
												});
									}
								}
							}).create().show();
					return false;
				}
			});
			return convertView;
		}
	};

	/**
	 * Handles the SyncTask result. A type 1 result must be a non-null OrderResult with code 0, or
	 * an error toast ends the flow. Any other type skips these checks and goes straight to the
	 * ClientOrderTask step.
	 */
	private final class SubmitResultHandler extends TaskCallback {
		public SubmitResultHandler(Context context) {
			super(context);
		}

		@Override
		public final void handleResult(int type, Object result) {
			if (1 == type) {
				OrderResult r = (OrderResult) result;
				if (r == null) {
					ToastUtil.showError(WeiXinClientOrderSubmitActivity.this, R.string.hint_network_error);
					return;
				}
				if (r.code != 0) {
					ToastUtil.showError(WeiXinClientOrderSubmitActivity.this, r.message);
					return;
				}
			}
			// The second step calls process with the order id, 1 and null. Its callback is moved
			// to the UI thread because it shows a toast and finishes the activity.
			new ClientOrderTask(this.context, new TaskCallback(this.context) {
				@Override
				public final void handleResult(final int type, final Object result) {
					WeiXinClientOrderSubmitActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only type 2 with the Integer 200 counts as success; any other result
							// leaves the screen open with no message.
							if ((2 == type) && ((result instanceof Integer)))
								if (200 == ((Integer) result).intValue()) {
									ToastUtil.showToast(WeiXinClientOrderSubmitActivity.this, "提交成功");
									WeiXinClientOrderSubmitActivity.this.setResult(RESULT_OK, new Intent());
									WeiXinClientOrderSubmitActivity.this.finish();
								} else {
									return;
								}
						}
					});
				}
			}).process(WeiXinClientOrderSubmitActivity.this.clientOrder.id, 1, null);
		}
	}

	/**
	 * Row view cache stored as each row's tag so getView skips repeated findViewById calls.
	 */
	private final class ViewHolder {
		LinearLayout garnishLayout;
		TextView countView;
		TextView priceView;
		TextView remarkView;
		TextView titleView;

		private ViewHolder() {
		}
	}
}
