/*
 * Lists the items of one unpaid bill, shows its total and paid amounts, and lets a long press
 * expedite or cancel an item. The hosting WaiterUnpaidBillsActivity is cached in onCreate, and the
 * header views are found in onCreateView. onActivityCreated, which the fragment lifecycle runs
 * after both, then reads the bill chosen by the billIndex argument and fills the list and totals.
 * Long-press actions start a SyncTask whose result arrives in BillActionHandler, which shows a
 * toast and, on success, asks the activity to refresh its bills.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.util.DialogUtils;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.api.OrderResult;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.task.SyncTask;
import com.brinotro.diandian.task.TaskCallback;

import java.util.List;
import java.util.Locale;

public final class UnpaidBillsFragment extends ListFragment implements OnItemLongClickListener {
	/**
	 * Bill on display; it is set in onActivityCreated, and the long-press actions read its id.
	 */
	CachedOrder bill;
	WaiterUnpaidBillsActivity activity;

	/**
	 * Items of the bill's order; stays null when the arguments, bill or order are missing, and the
	 * adapter then reports zero rows.
	 */
	private List<CachedOrder.BillItem> billItems;

	private TextView phoneView;
	private TextView addressView;
	private View takeOutLayout;
	private TextView totalView;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemLongClickListener(this);

		Bundle args = getArguments();
		if (args != null) {
			// A missing key reads as 0, so the first bill is used.
			int billIndex = args.getInt("billIndex");
			this.bill = this.activity.getBill(billIndex);
			if (bill != null) {
				CachedOrder.Order order = bill.order;
				if (order != null) {
					billItems = order.items;

					// Take-out bills are recognised only by the table name; for them the phone and
					// address show, with "--" for a null value.
					if ("外卖".equals(activity.table.name)) {
						takeOutLayout.setVisibility(View.VISIBLE);
						String phone = order.phone == null ? "--" : order.phone;
						String address = order.address == null ? "--" : order.address;
						phoneView.setText(phone);
						addressView.setText(address);
					} else {
						takeOutLayout.setVisibility(View.GONE);
					}

					setListAdapter(adapter);
				}
			}
		}

		// The total is summed even without a bill, in which case it stays 0.
		double total = 0;
		if (billItems != null) {
			for (CachedOrder.BillItem item : billItems) {
				// 待处理、已取消、已退菜的菜品不计入总价
				if (item.getStateCode() > 0
						&& item.getStateCode() <= 4) {
					// Example: price 10, amount 2 and one garnish priced 1 with amount 2 give
					// garnishPrice 2.
					double garnishPrice = 0;
					for (CachedOrder.Garnish garnish : item.garnishes) {
						garnishPrice += garnish.price * garnish.amount;
					}
					// With inputAmount, the amount scales only the dish price: 2 + 10 × 2 = 22;
					// otherwise garnishes count per unit: (2 + 10) × 2 = 24.
					if (item.inputAmount) {
						total += garnishPrice + item.price * item.amount;
					} else {
						total += (garnishPrice + item.price) * item.amount;
					}
				}
			}
		}

		// Paid is the sum of paidMoney over all payment channels; a null list counts as 0.
		double paid = 0;
		CachedOrder.Order order = bill != null ? bill.order : null;
		if (order != null) {
			if (order.paids != null) {
				for (LocalBill.PaymentChannel payment : order.paids) {
					paid += payment.paidMoney;
				}
			}
		}
		// The paid part of the label appears only when something has been paid; both amounts print
		// with one decimal.
		if (paid > 0.0) {
			totalView.setText(String.format("¥%.1f/已支付¥%.1f", total, paid));
		} else {
			totalView.setText(String.format("¥%.1f", total));
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (WaiterUnpaidBillsActivity) getActivity();
	}

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_waiter_unpaid_bill_list, container, false);
		this.totalView = ((TextView) view.findViewById(R.id.total));
		this.phoneView = ((TextView) view.findViewById(R.id.txt_phone));
		this.addressView = ((TextView) view.findViewById(R.id.txt_address));
		this.takeOutLayout = view.findViewById(R.id.layout_take_out);
		return view;
	}

	/**
	 * Opens an action menu only for items whose state code is 1, 2 or 3; every other state returns
	 * true without a menu, so the long press is still consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final CachedOrder.BillItem item = this.billItems.get(position);
		switch (item.getStateCode()) {
		default:
			return true;
		case 2:
		case 3:
		case 1:
		}

		// Menu per state: 1 gets expedite and cancel, 2 gets expedite and return, and 3 gets only
		// return.
		String[] items = new String[0];

		if (1 == item.getStateCode()) {
			items = new String[] { "加急", "撤销" };
		} else if (2 == item.getStateCode()) {
			items = new String[] { "加急", "退菜" };
		} else if (3 == item.getStateCode()) {
			items = new String[] { "退菜" };
		}
		new AlertDialog.Builder(getActivity()).setTitle(item.name).setItems(items,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// 制作完成的菜品只有“退菜”一项，第一项即为退菜
							if (3 != item.getStateCode()) {
								// Only states 1 and 2 expedite here; state 3 skips this block and,
								// with no break, runs the case 1 code.
								new SyncTask(getActivity(), new BillActionHandler(getActivity())).expedite(
										bill.id, item.id);
								break;
							}
						case 1:
							boolean manager = false;
							// A UserType pref of 3 sets manager; a missing pref reads as -1 and so
							// does not.
							if (3 == ((MyApp) activity.getApplication()).dataStore.getIntPref("UserType", -1)) {
								manager = true;
							}
							// 非管理员只能撤销尚未开始制作的菜品
							if (item.getStateCode() > 1 && !manager) {
								ToastUtil.showError(getActivity(), R.string.hint_cancel_menu_error);
								return;
							}
							// Only managers reach this point with a state above 1, and only they
							// need a reason; anyone can reach it with state 1.
							final boolean needCancelReason = manager && item.getStateCode() > 1;

							final View dialogView = LayoutInflater.from(activity).inflate(R.layout.waiter_cancel_bill_item_view, null);
							final EditText causeEdit = (EditText) dialogView.findViewById(R.id.edt_returnCause);
							final EditText numberEdit = (EditText) dialogView.findViewById(R.id.edt_returnAmount);
							TextView returnAmountRemarkTextView = (TextView) dialogView.findViewById(R.id.txt_watier_return_bill);

							final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							// After the check above, the reason field shows exactly when
							// needCancelReason is true.
							if (item.getStateCode() > 1) {
								returnAmountRemarkTextView.setVisibility(View.VISIBLE);
								causeEdit.setVisibility(View.VISIBLE);
							} else {
								returnAmountRemarkTextView.setVisibility(View.GONE);
								causeEdit.setVisibility(View.GONE);
							}
							// Items with inputAmount accept decimals; all others accept whole
							// numbers only.
							if (item.inputAmount) {
								numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							} else {
								numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							}
							builder.setTitle(String.format("确定要撤销“%s”吗？", item.getDisplayName()));
							builder.setView(dialogView);
							TextView remarkView = (TextView) dialogView.findViewById(R.id.txt_returnAmountRemark);
							remarkView.setText(String.format(" (当前数量：%s%s)",
									NumberUtils.format(item.amount, "%.2f", true, null), item.unit));
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									String amountText = numberEdit.getText().toString();
									// The NaN default marks text that does not parse, so
									// parseDouble below only ever sees parsable text.
									if (TextUtils.isEmpty(amountText) || Double.isNaN(NumberUtils.parseDoubleOr(amountText, Double.NaN))) {
										DialogUtils.setShowing(dialog, false);
										numberEdit.setError("请填写撤销数量");
									} else {
										double amount = Double.parseDouble(numberEdit.getText().toString());
										// Amounts up to the current one are accepted; for example,
										// with 2.00 current, 2 passes and 2.5 is rejected.
										if (amount > item.amount) {
											DialogUtils.setShowing(dialog, false);
											String currentAmount = NumberUtils.format(item.amount, "%.2f", true, null);
											numberEdit.setError(String.format("撤销数量不能大于%s%s", currentAmount, item.unit));
										} else {
											// The first cancelItems argument equals
											// needCancelReason; in both branches the operator is
											// the device's RealName pref.
											if (needCancelReason) {
												String reason = causeEdit.getText().toString();
												if (TextUtils.isEmpty(reason)) {
													DialogUtils.setShowing(dialog, false);
													causeEdit.setError("请填写撤销原因");
													return;
												} else {
													String operator = ((MyApp) activity.getApplication()).dataStore.getDevicePref("RealName");
													new SyncTask(activity, new BillActionHandler(activity)).cancelItems(true,
															bill.id, item.id, amount, operator, reason);
												}
											} else {
												String operator = ((MyApp) activity.getApplication()).dataStore.getDevicePref("RealName");
												new SyncTask(activity, new BillActionHandler(activity)).cancelItems(false,
														bill.id, item.id, amount, operator, null);
											}
											// Reached only after a cancelItems call; every failing
											// check calls setShowing(dialog, false) before it sets
											// its error.
											DialogUtils.setShowing(dialog, true);
										}
									}
								}
							});
							builder.setNegativeButton("取消", new DialogInterface
									.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									DialogUtils.setShowing(dialog, true);
								}
							});
							builder.show();
						}
					}
				}).create().show();
		return true;
	}

	/**
	 * Rows follow billItems; while billItems is null, getCount reports 0, so the list asks for no
	 * rows.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		public int getCount() {
			return billItems == null ? 0 : billItems.size();
		}

		public Object getItem(int position) {
			return billItems == null ? null : billItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (billItems == null) {
				return null;
			}
			View rowView = convertView;
			BillItemHolder holder = null;
			CachedOrder.BillItem item = billItems.get(position);

			// Views are found once per inflated row and kept in a BillItemHolder tag for reuse.
			if (rowView == null) {
				rowView = getActivity().getLayoutInflater().inflate(R.layout.waiter_unpaid_billitem_list_item, parent, false);
				holder = new BillItemHolder();
				holder.titleView = ((TextView) rowView.findViewById(R.id.title));
				holder.priceView = ((TextView) rowView.findViewById(R.id.price));
				holder.statusView = ((TextView) rowView.findViewById(R.id.status));
				holder.countView = ((TextView) rowView.findViewById(R.id.count));
				holder.remarkView = ((TextView) rowView.findViewById(R.id.txt_remark));
				holder.garnishContainer = ((LinearLayout) rowView.findViewById(R.id.items_linear));

				rowView.setTag(holder);
			} else {
				holder = (BillItemHolder) rowView.getTag();
			}

			holder.titleView.setText(item.getDisplayName());
			String strPrice = NumberUtils.format(item.price, "%.2f", true, null);
			holder.priceView.setText(String.format("%s/%s", strPrice, item.unit));
			// Codes outside 0 to 6 keep the pending label.
			String stateDesc = "待处理";
			switch (item.getStateCode()) {
			case 0:
				stateDesc = "待处理";
				break;
			case 1:
				stateDesc = "已确认";
				break;
			case 2:
				stateDesc = "正在制作";
				break;
			case 3:
				stateDesc = "制作完成";
				break;
			case 4:
				stateDesc = "已上菜";
				break;
			case 5:
				stateDesc = "已取消";
				break;
			case 6:
				stateDesc = "已退菜";
			}
			holder.statusView.setText(stateDesc);
			holder.countView.setText(NumberUtils.format(item.amount, "%.2f", true, null));
			// Every field is set on each bind, including hiding the remark, because a recycled row
			// keeps its earlier state.
			if ((item.remark != null) && (!"".equals(item.remark))) {
				holder.remarkView.setVisibility(View.VISIBLE);
				holder.remarkView.setText(item.remark);
			} else {
				holder.remarkView.setVisibility(View.GONE);
				holder.remarkView.setText("");
			}

			// Cleared first so that a recycled row does not keep garnish views from an earlier
			// item; at most one view is added, and it holds all garnishes on one line.
			holder.garnishContainer.removeAllViews();
			// draw garnishes
			if (item.garnishes != null && item.garnishes.size() > 0) {
				View garnishView = LayoutInflater.from(parent.getContext()).inflate(R.layout.waiter_billitem_garnish, parent, false);
				TextView garnishNameTextView = (TextView) garnishView.findViewById(R.id.txt_garnish);
				StringBuffer garnishTextBuffer = new StringBuffer();
				for (CachedOrder.Garnish garnish : item.garnishes) {
					// For example, price 1.5 and amount 2 give "name(1.5) x 2" followed by three
					// spaces; Locale.CHINA fixes the number format.
					garnishTextBuffer.append(String.format(Locale.CHINA, "%s(%.1f) x %.0f   ", garnish.name, garnish.price, garnish.amount));
				}
				garnishNameTextView.setText(garnishTextBuffer.toString());
				holder.garnishContainer.addView(garnishView);
				holder.garnishContainer.setVisibility(View.VISIBLE);
			} else {
				holder.garnishContainer.setVisibility(View.GONE);
			}
			// States 5 and 6 are the ones the total leaves out, and here they are struck through.
			boolean stateIsReturn = item.getStateCode().intValue() == 5 || item.getStateCode().intValue() == 6;
			holder.titleView.getPaint().setStrikeThruText(stateIsReturn);
			holder.priceView.getPaint().setStrikeThruText(stateIsReturn);
			holder.countView.getPaint().setStrikeThruText(stateIsReturn);
			return rowView;
		}
	};

	/**
	 * Turns SyncTask results into toasts, posting the work with runOnUiThread before it touches
	 * any views.
	 */
	private final class BillActionHandler extends TaskCallback {
		public BillActionHandler(Context context) {
			super(context);
		}

		@Override
		public void handleResult(final int taskType, final Object result) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// result is cast to OrderResult for every task type; null shows the network
					// error hint, and a nonzero code shows or.message.
					OrderResult or = (OrderResult) result;
					switch (taskType) {
					// Type 6 is the branch that reports hint_urgent_succeed and type 3 the one
					// that reports hint_cancel_menu_succeed; both refresh the activity's bills on
					// code 0, and other types do nothing.
					case 6:
						if (or == null || or.code != 0) {
							if (or != null) {
								ToastUtil.showError(getActivity(), or.message);
							} else {
								ToastUtil.showError(getActivity(), R.string.hint_network_error);
							}
						} else {
							ToastUtil.showToast(getActivity(), R.string.hint_urgent_succeed);
							activity.refreshBills();
						}
						break;
					case 3:
						if (or == null || or.code != 0) {
							if (or != null) {
								ToastUtil.showError(getActivity(), or.message);
							} else {
								ToastUtil.showError(getActivity(), R.string.hint_network_error);
							}
						} else {
							ToastUtil.showToast(getActivity(), R.string.hint_cancel_menu_succeed);
							activity.refreshBills();
						}
						break;

					}

				}
			});
		}
	}

	private final class BillItemHolder {

		TextView titleView;
		TextView priceView;
		TextView statusView;
		TextView countView;
		TextView remarkView;
		LinearLayout garnishContainer;

		private BillItemHolder() {
		}
	}
}
