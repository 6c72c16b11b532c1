/*
 * Shows settled bills under a header of daily income summaries, with a reprint action on each
 * bill. onCreate adds income blocks for today and yesterday to a list header, using BillSummary,
 * and then loads recent bills into the list. Each bill row nests a BillItemAdapter over that
 * bill's items. Picking a date range replaces the shared bills field and refreshes the row
 * adapter, which reads that field on every call. The print button stores a PrintCallback bound to
 * its bill and opens AskPrintDialog. onActivityResult later passes the chosen printer and that
 * stored callback to PrintJob.printAsync, so the callback must be set before the dialog returns.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.entity.TableOrder;
import com.brinotro.diandian.model.ReceiptSettings;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.diandian.printing.receipt.PrintJob;
import com.brinotro.diandian.printing.receipt.PrintUtils;
import com.brinotro.diandian.printing.receipt.ReceiptWriter;
import com.brinotro.diandian.ui.AskPrintDialog;
import com.brinotro.util.DateRangeDialog;
import com.brinotro.util.NumberUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 已结明细
 */
public class PaidBillListActivity extends Activity implements View.OnClickListener,DateRangeDialog.DateRangeListener{

	DataManager dataService;
	/**
	 * Written by showPrinterPicker and read by onActivityResult; only the callback for the most
	 * recently chosen bill is kept.
	 */
	PrintJob.PrintCallback printCallback;

	private ListView listView;
	/**
	 * Both the row adapter and BillItemAdapter index into this field, so loadBills replaces the
	 * whole list instead of changing it in place.
	 */
	private List<TableOrder> bills = new ArrayList<TableOrder>();
	private BaseAdapter adapter;
	/**
	 * Header view of the list, holding one income block for each day that had income; filled by
	 * showDayIncome.
	 */
	private LinearLayout headerLayout;
	private DateRangeDialog datePicker;

	/**
	 * Adds up paid amounts for a list of bills, both overall and per cashier, and keeps a
	 * per-payment-channel breakdown for each cashier.
	 */
	private static final class BillSummary {
		protected BillSummary() {
		}

		public double total = 0.0;
		/**
		 * Collects receipt total minus paid: a bill with total 100 and paid 88 adds 12.
		 */
		public double discount = 0.0;
		/**
		 * Keyed by the receipt's cashier string; a HashMap also accepts null, which would become
		 * its own entry.
		 */
		public final HashMap<String, CashierIncome> byCashier = new HashMap<String, CashierIncome>();

		public static final class CashierIncome {
			public double total = 0.0;
			public double discount = 0.0;
			public final HashMap<String, Double> paidByMethod = new HashMap<String, Double>();

			/**
			 * Adds to the running sum for a channel, starting from 0 the first time that channel
			 * is seen: paying 30 and then 20 on one channel leaves 50.
			 */
			final void addPaid(String method, double paid) {
				Double p = paidByMethod.get(method);
				p = (p == null ? 0 : p) + paid;
				paidByMethod.put(method, p);
			}
		}

		public static BillSummary summarize(List<TableOrder> bills) {
			BillSummary s = new BillSummary();
			for (TableOrder bill : bills) {
				TableOrder.Receipt r = bill.receipt;
				s.total += r.paid;
				s.discount += r.total - r.paid;
				CashierIncome sub = s.byCashier.get(r.cashier);
				if (sub == null) {
					sub = new CashierIncome();
					s.byCashier.put(r.cashier, sub);
				}

				sub.total += r.paid;
				sub.discount += r.total - r.paid;

				// When payments is null, the whole paid amount is booked under the 现金 (cash)
				// label. An empty but non-null list adds no channel entry, although that bill
				// still counts toward both totals.
				if (r.payments != null) {
					for (LocalBill.PaymentChannel p : r.payments) {
						sub.addPaid(p.channelName, p.paidMoney);
					}
				} else {
					sub.addPaid("现金", r.paid);
				}
			}
			return s;
		}
	}

	/**
	 * Returns one day's paid total and, as a side effect, appends that day's block to the header.
	 * The result is 0 when the query fails, and the block is added only when the total is above
	 * zero, so days with no income leave the header unchanged.
	 */
	private double showDayIncome(Date date) {
		double dayTotal = 0.0;
		BillSummary summary = querySummary(date, date);
		if (summary != null) {
			dayTotal = summary.total;
			if (dayTotal > 0.0) {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				LayoutInflater inflater = LayoutInflater.from(this);

				View incomeView = inflater.inflate(R.layout.waiter_report_bill_cashier_income_view, headerLayout, false);
				((TextView) incomeView.findViewById(R.id.txt_income_title)).setText(String.format("%s (总收入：¥%.1f)", fmt.format(date), dayTotal));
				LinearLayout businessVolumeLayout = (LinearLayout) incomeView.findViewById(R.id.layout_business_volume);
				HashMap<String, BillSummary.CashierIncome> incomes = summary.byCashier;
				// Cashiers appear in HashMap iteration order, which is not fixed.
				for (String cashier : incomes.keySet()) {
					BillSummary.CashierIncome income = incomes.get(cashier);
                    View itemView = inflater.inflate(R.layout.waiter_report_bill_cashier_income_item_view, headerLayout, false);
                    businessVolumeLayout.addView(itemView);
                    ((TextView) itemView.findViewById(R.id.txt_name)).setText(cashier);
                    ((TextView) itemView.findViewById(R.id.txt_income_money)).setText(String.format("总金额：¥%.1f", income.total));
                    ((TextView) itemView.findViewById(R.id.txt_discount_money)).setText(String.format("优惠金额：¥%.1f", income.discount));

                    // 各支付渠道明细
                    LinearLayout paidItemsLayout = (LinearLayout) itemView.findViewById(R.id.layout_paid_detail);
                    HashMap<String, Double> p = income.paidByMethod;
                    for (String pm : p.keySet()) {
                        Double val = p.get(pm);
                        if (val == null) {
                            val = 0.0;
                        }
                        // This four-argument TextView constructor applies the style resource
                        // directly; that constructor needs API level 21 or later.
                        TextView v = new TextView(this, null, 0, R.style.text_16_000000);
                        v.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        v.setText(String.format("%s：¥%.1f", pm, val));
                        paidItemsLayout.addView(v);
                    }
				}

				headerLayout.addView(incomeView);
			}
		}

		return dayTotal;
	}

	/**
	 * 查询日期区间内的营业额汇总
	 */
	private BillSummary querySummary(Date begin, Date end) {
		// Returns null when a date cannot be reparsed; showDayIncome treats that as no income.
		BillSummary r = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.CHINA);
		try {
			// Each date is formatted back to its day and reparsed with a fixed time, so the range
			// covers whole days. A date at 15:20 becomes 00:00:00 of that day, and the end date
			// becomes 23:59:59 of its day.
			begin = dateTimeFormat.parse(String.format("%s 00:00:00", dateFormat.format(begin)));
			end = dateTimeFormat.parse(String.format("%s 23:59:59", dateFormat.format(end)));
			List<TableOrder> dayBills = dataService.loadBillsBetween(begin, end);
			r = BillSummary.summarize(dayBills);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return r;
	}
	
	private void showPrinterPicker(final TableOrder bill) {
		// The callback captures the bill, so a later print uses this bill. onReselect reopens the
		// picker for the same bill.
		printCallback = new PrintJob.PrintCallback() {
			@Override
			public final void onReselect() {
				showPrinterPicker(bill);
			}

			@Override
			public final void performPrint(Printer printer) throws PrinterException, IOException {
				// Records loaded with type 3 are parsed as ReceiptSettings. Only the first record
				// is used, and null settings are passed to the writer when there is none.
				List<SyncRecord> records = dataService.loadMiscByType(3);
				ReceiptSettings settings = null;
				if (records.size() > 0) {
					settings = ReceiptSettings.fromRecord(records.get(0));
				}
				ReceiptWriter.printOrder(printer, dataService.getRestaurant().name, bill, settings);
			}
		};
		
		Intent intent = new Intent(this, AskPrintDialog.class);
        // Preselects the saved waiter default printer when one is configured.
        PrinterConfig defaultPrinter = PrintUtils.findPrinterConfig(dataService, "waiter_default_printer");
        if (defaultPrinter != null) {
            intent.putExtra("default_printer", defaultPrinter);
        }
        // Request code 1 is the case matched in onActivityResult.
        startActivityForResult(intent, 1);
	}

	private void loadBills(Date begin, Date end) {
		// Replacing the field is enough, because getCount, getItem and getView all read bills on
		// each call.
		bills = dataService.loadBillsBetween(begin, end);
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onDatesSelected(String begin, String end) {
		// Expects begin and end as yyyy-MM-dd strings; the appended times stretch the range over
		// both whole days.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.CHINA);

		try {
			Date d0 = fmt.parse(String.format("%s 00:00:00", begin));
			Date d1 = fmt.parse(String.format("%s 23:59:59", end));

			loadBills(d0, d1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (RESULT_OK == resultCode) {
				Serializable s = data.getSerializableExtra("printer");
				// Printing starts only when the dialog returned a PrinterConfig; it uses the
				// callback stored by the last showPrinterPicker call.
				if (s != null && s instanceof PrinterConfig) {
					PrintJob.printAsync(this, (PrinterConfig) s, 0L, printCallback);
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pick_date:
			if (datePicker == null) {
				datePicker = new DateRangeDialog(this, this);
			}
			datePicker.show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		// Paired with removeActivity in onDestroy.
		AppActivityManager.getInstance().pushActivity(this);

		setContentView(R.layout.activity_waiter_paid_bills);

		findViewById(R.id.btn_pick_date).setOnClickListener(this);

		dataService = ((MyApp) getApplication()).dataStore;

		adapter = new BaseAdapter() {
			private View buildPaidView(String name, double paid) {
				// headerLayout is passed only to supply layout parameters; attachToRoot is false,
				// so the caller attaches the view to the row.
				View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.waiter_report_bill_paid_view, headerLayout, false);
				((TextView) v.findViewById(R.id.tv_paid_name)).setText(name);
				((TextView) v.findViewById(R.id.tv_paid_money)).setText(String.format("￥%.1f", paid));
				return v;
			}

			@Override
			public final int getCount() {
				return bills.size();
			}

			@Override
			public final Object getItem(int pos) {
				return bills.get(pos);
			}

			@Override
			public final long getItemId(int position) {
				return position;
			}

			@Override
			public final View getView(final int position, View convertView, ViewGroup parent) {
				BillHolder holder = null;
				// The row's child views are looked up once, when the row is inflated, and reused
				// later through the view tag.
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.waiter_report_bill_list_item, parent, false);
					holder = new BillHolder();
					holder.txtOrderNo = (TextView) convertView.findViewById(R.id.txt_order_no);
					holder.txtTable = (TextView) convertView.findViewById(R.id.txt_table);
					holder.txtCreateTime = (TextView) convertView.findViewById(R.id.txt_create_time);
					holder.txtTotal = (TextView) convertView.findViewById(R.id.txt_total);
					holder.txtDiscount = (TextView) convertView.findViewById(R.id.txt_discount);
					holder.txtDeduction = (TextView) convertView.findViewById(R.id.txt_deduction);
					holder.listBillItem = (ListView) convertView.findViewById(R.id.list_view_billItem);
					holder.txtWaiter = (TextView) convertView.findViewById(R.id.txt_waiter);
					holder.txtCashier = (TextView) convertView.findViewById(R.id.txt_cashier);
					holder.btnPrint = (ImageButton) convertView.findViewById(R.id.btn_print);
					holder.llPaid = (LinearLayout) convertView.findViewById(R.id.ll_paid);
					convertView.setTag(holder);
				} else {
					holder = (BillHolder) convertView.getTag();
				}

				final TableOrder bill = bills.get(position);
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				String d = fmt.format(bill.createTime);
				TableOrder.Receipt receipt = bill.receipt;
				String orderNo = receipt.orderNo;
				holder.txtOrderNo.setText(TextUtils.isEmpty(orderNo) ? "--" : orderNo);
				holder.txtTable.setText(bill.tableName);
				holder.txtCreateTime.setText(d);
				holder.txtTotal.setText(String.format("￥%.1f", receipt.total));
				holder.txtDiscount.setText(String.format("%d", receipt.discount));
				holder.txtDeduction.setText(String.format("￥%.1f", receipt.deduction));
				String t = receipt.waiter;
				holder.txtWaiter.setText(TextUtils.isEmpty(t) ? "--" : t);
				t = receipt.cashier;
				holder.txtCashier.setText(TextUtils.isEmpty(t) ? "--" : t);

				// A new item adapter is built on every bind because a recycled row may have shown
				// a different bill.
				BillItemAdapter itemAdapter = new BillItemAdapter(position);
				holder.listBillItem.setAdapter(itemAdapter);

				// The listener is replaced on every bind, so a recycled row prints the bill it
				// shows now, not the one it first showed.
				holder.btnPrint.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						showPrinterPicker(bill);
					}
				});

				// Cleared first because a recycled row still holds the payment lines of its
				// previous bill.
				holder.llPaid.removeAllViews();
				List<LocalBill.PaymentChannel> paid = receipt.payments;
				if (paid != null && paid.size() > 0) {
					for (LocalBill.PaymentChannel p : paid) {
						View v = buildPaidView(p.channelName, p.paidMoney);
						holder.llPaid.addView(v);
					}
				} else {
					// A null or empty payment list falls back to a single line with the generic
					// paid label and receipt.paid.
					View v = buildPaidView(getString(R.string.report_bill_paid), receipt.paid);
					holder.llPaid.addView(v);
				}

				return convertView;
			}

			class BillHolder {
			    TextView txtOrderNo;
				TextView txtTable;
				TextView txtCreateTime;
				TextView txtTotal;
				TextView txtDiscount;
				TextView txtDeduction;
				ListView listBillItem;
				TextView txtWaiter;
				TextView txtCashier;
				ImageButton btnPrint;
				LinearLayout llPaid;
			}
		};
		
		listView = (ListView) findViewById(R.id.list_view);
		
		headerLayout = new LinearLayout(this);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, -2);
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setLayoutParams(params);

        // The header is added before setAdapter, because older Android versions require
        // addHeaderView to come first.
        listView.addHeaderView(headerLayout);

		Calendar cal = Calendar.getInstance();
		// Today's block is added before yesterday's, so it sits above it in the header.
		double d0 = showDayIncome(cal.getTime());
		((TextView)findViewById(R.id.txt_today_business_volume)).setText(String.format("¥%.1f", d0));
		cal.add(Calendar.DAY_OF_MONTH, -1);
		double d1 = showDayIncome(cal.getTime());
		((TextView)findViewById(R.id.txt_yesterday_business_volume)).setText(String.format("¥%.1f", d1));

		listView.setAdapter(adapter);

		// After the earlier -1, this moves to four days before now and keeps the current time of
		// day: a run on day N starts the range on day N-4.
		cal.add(Calendar.DAY_OF_MONTH, -3);
		Date begin = cal.getTime();
		Date end = new Date();
		
		loadBills(begin, null);
	}

	/**
	 * Lists one bill's items with every row disabled, so taps do nothing. It keeps the receipt's
	 * waiter to mark items entered by someone else.
	 */
	private final class BillItemAdapter extends BaseAdapter {
		private String waiter;
		List<TableOrder.BillItem> items;


		public BillItemAdapter(int position) {


			// The bill is read once, at construction, so the adapter reflects the bills list as it
			// was when the row was bound.
			TableOrder.Receipt receipt = bills.get(position).receipt;
			waiter = receipt.waiter;
			items = receipt.details;

		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

        @Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BillItemHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.waiter_report_billitem_list_item, parent, false);
				holder = new BillItemHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.txtRemark = (TextView) convertView.findViewById(R.id.txt_remark);
				holder.itemsLinear = (LinearLayout) convertView.findViewById(R.id.items_linear);
				convertView.setTag(holder);
			} else {
				holder = (BillItemHolder) convertView.getTag();
			}

			final TableOrder.BillItem item = items.get(position);
			holder.title.setText(item.name);
			holder.price.setText(String.format("%.1f/%s", item.price, item.unit));
			holder.count.setText(NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount)));

			String remark = item.remark;
			// A returned item (state 1) with a known operator gets a return-operator note. Any
			// other item whose waiter differs from the bill's waiter gets an add-operator note.
			// For a bill by waiter A, an item by waiter B that is not returned ends up as its
			// remark, a space, then （加菜操作员：B）.
			if (item.state != null && item.waiter != null && item.state == 1) {
				if (remark != null && !"".equals(remark)) {
					remark = String.format("%s （退菜操作员：%s）", remark, item.waiter);
				} else {
                    remark = String.format("（退菜操作员：%s）", item.waiter);
				}
			} else if (item.waiter != null && !item.waiter.equals(waiter)) {
				if (remark != null && !"".equals(remark)) {
					remark = String.format("%s （加菜操作员：%s）", remark, item.waiter);
				} else {
					remark = String.format("（加菜操作员：%s）", item.waiter);
				}
			}

			// Hidden with GONE when the final remark is null or empty, so the row collapses.
			if (remark != null && !"".equals(remark)) {
				holder.txtRemark.setVisibility(View.VISIBLE);
				holder.txtRemark.setText(remark);
			} else {
				holder.txtRemark.setVisibility(View.GONE);
			}

			// Cleared first because a recycled row may still hold a garnish view from its previous
			// item.
			holder.itemsLinear.removeAllViews();
			if (item.garnishes != null && item.garnishes.size() > 0) {
                View garnishView = LayoutInflater.from(parent.getContext()).inflate(R.layout.waiter_billitem_garnish, parent, false);
                TextView txtGarnish = (TextView) garnishView.findViewById(R.id.txt_garnish);
                StringBuffer sb = new StringBuffer();
                for (CachedOrder.Garnish garnish : item.garnishes) {
                    // For a price of 2 and an amount of 3, a garnish shows as name(2.0) x 3; the
                    // trailing spaces separate the entries.
                    sb.append(String.format(Locale.CHINA, "%s(%.1f) x %.0f   ", garnish.name, garnish.price, garnish.amount));
                }

                txtGarnish.setText(sb.toString());
                holder.itemsLinear.addView(garnishView);
                holder.itemsLinear.setVisibility(View.VISIBLE);
			} else {
				holder.itemsLinear.setVisibility(View.GONE);
			}

            // 显示退菜效果
            boolean isDeleteItem = item.state != null && item.state == 1;
            // Set to true or false on every bind, so a recycled row drops the strike-through left
            // over from a returned item.
            holder.title.getPaint().setStrikeThruText(isDeleteItem);
            holder.price.getPaint().setStrikeThruText(isDeleteItem);
            holder.count.getPaint().setStrikeThruText(isDeleteItem);

			return convertView;
		}
	}

	/**
	 * Holder kept as the view tag of BillItemAdapter rows.
	 */
	private final class BillItemHolder {
		TextView title;
		TextView price;
		TextView count;
		TextView txtRemark;
		LinearLayout itemsLinear;
	}

	@Override
	protected void onDestroy() {
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

		// Returns false even after handling home and calling finish.
		return false;
	}

}
