/*
 * Shows a paged list of bills for a chosen date range, with each row expanding to its line items
 * and payments. loadBills asks BillTask for one page. Its callback recomputes pageCount from
 * totalCount, appends the page's orders to bills and refreshes the adapter. The loading flag
 * blocks a second request while one is outstanding. onDatesSelected resets paging and the list
 * before loading page 1 of the new range, and onScrollStateChanged loads the next page once the
 * footer row is reached and scrolling stops. The first request, made from onCreate, is sent with
 * both startTime and endTime still null.
 */
package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.util.DateRangeDialog;
import com.brinotro.util.DateRangeDialog.DateRangeListener;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.R;
import com.brinotro.diandian.task.BillTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.entity.CachedOrder.Garnish;
import com.brinotro.diandian.entity.LocalBill.PaymentChannel;
import com.brinotro.diandian.entity.TableOrder;
import com.brinotro.diandian.entity.TableOrder.BillItem;
import com.brinotro.diandian.entity.TableOrder.Receipt;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportBillListActivity extends Activity implements
        OnClickListener, OnScrollListener, DateRangeListener {

	private ListView listView;
	
	private DateRangeDialog datePicker;

	private String startTime;
    
	private String endTime;
	
	/**
	 * Rows per page; used only to turn the server's totalCount into pageCount.
	 */
	private final int pageSize = 10;
	
	/**
	 * Stays 0 until a response with totalCount arrives, so scrolling to the end before then shows
	 * the last-item toast instead of loading.
	 */
	private int pageCount = 0;
	
	private int currentPage = 1; // 页码从第1页开始
	
	/**
	 * bills accumulates every loaded page and is what the adapter shows; newBills holds only the
	 * page being parsed and is cleared for each response.
	 */
	private List<TableOrder> bills = new ArrayList<TableOrder>();
	
	private List<TableOrder> newBills = new ArrayList<TableOrder>();

	/**
	 * Set in onScroll and compared with listView.getCount(), which also counts the footer row.
	 */
	private int lastVisiblePosition; // 存储当前listView中最后一个item的位置
	
	private View footerView; // 脚布局,用于加载更多

	private boolean loading = false;// 是否正在读取数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_report_bill_list);
		
		listView = (ListView) this.findViewById(R.id.list_view);
		listView.setOnScrollListener(this);
		
        findViewById(R.id.btn_pick_date).setOnClickListener(this);
        
        // The footer with its loading spinner is added before the adapter is set, so the list
        // shows the loading row while the first page is fetched.
        setFooterState(true, false);
        listView.setAdapter(adapter);
        loadBills(currentPage);
	}
	
	private void loadBills(int page) {
        loading = true;
        // Captured when the request is made; with both times null the concatenation is "nullnull",
        // which keeps matching until a range is picked.
        final String range = startTime + endTime;
        
        BillTask task = new BillTask(this, new TaskCallback(this){
            @Override
            protected void handleResult(int taskType, Object data) {
                // An answer for a range picked before the current one is dropped.
                if (!range.equals(startTime + endTime)) return;
                loading = false;
                // A null result clears loading but adds no rows and leaves the footer as it was.
                if(data == null) return;
                
                // 处理查询到的数据
                setFooterState(false, false);
                JSONObject o = (JSONObject) data;
                try {
                    // 解析totalCount初始化对应的footer
                    int totalCount = 0;
                    if (!o.isNull("totalCount")) {
                        totalCount = o.getInt("totalCount");
                        // Rounds up: 25 bills gives 25/10 = 2, plus 1 for the remainder, so 3
                        // pages; 20 bills gives exactly 2.
                        ReportBillListActivity.this.pageCount = totalCount / pageSize
                                + ((totalCount % pageSize == 0) ? 0 : 1); // 页数=总条数/每页的条数+(余数==0?0:1)
                    }
                    
                    // 解析list内容
                    if (!o.isNull("list")) {
                        JSONArray array = o.getJSONArray("list");
                        // The whole page is parsed into newBills before anything is appended, so
                        // an exception part way through leaves bills unchanged.
                        newBills.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject) array.get(i);
                            TableOrder order = TableOrder.fromJson(obj.toString());
                            newBills.add(order);
                        }
                        bills.addAll(newBills);
                    }
                    
                    adapter.notifyDataSetChanged();
                    
                    // When no bills exist at all after a response, the footer returns showing the
                    // no-data message in place of the spinner.
                    if(bills.size() == 0) {
                        setFooterState(true, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showNetworkError(ReportBillListActivity.this);
                }
            }

            @Override
            public void handleError(int taskType, Exception error) {
                // A failed page must not stop the scroll paging.
                loading = false;
                super.handleError(taskType, error);
            }
        });
        
        task.queryDetailList(page, startTime, endTime);
    }
	
	/**
	 * Inflates and attaches the single footer on first use. Then (true,false) shows the spinner,
	 * (true,true) shows the no-data text, and a false isVisible hides the footer entirely.
	 */
	private void setFooterState(boolean isVisible, boolean noData) {
        if (footerView == null) {
            footerView = getLayoutInflater().inflate(R.layout.load_more, listView, false);
            listView.addFooterView(footerView);
        }
        if (isVisible) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
        if (!noData) {
            footerView.findViewById(R.id.layout_loading).setVisibility(
                    View.VISIBLE);
            footerView.findViewById(R.id.txt_no_data_message).setVisibility(
                    View.GONE);
        } else {
            footerView.findViewById(R.id.layout_loading).setVisibility(
                    View.GONE);
            footerView.findViewById(R.id.txt_no_data_message).setVisibility(
                    View.VISIBLE);
        }
    }

    @Override
    public void onDatesSelected(String startDate, String endDate) {
        this.startTime = String.format("%s 00:00:00",startDate);
        this.endTime = String.format("%s 23:59:59",endDate);
        
        // Paging restarts at page 1 and old rows are cleared and redrawn before the request, so
        // the list stays empty until the new range answers; pageCount keeps its old value until
        // then.
        currentPage = 1;
        bills.clear();
        adapter.notifyDataSetChanged();
        loadBills(currentPage);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_pick_date:
            // The dialog is built once and reused; it reports back through onDatesSelected.
            if(datePicker == null) {
                datePicker = new DateRangeDialog(this, this);
            }
            datePicker.show();
            break;
        }
    }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last row on screen; with first visible 5 and 6 rows visible it is 10.
		lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 // Only reacts when the last visible row is the list's final row, the footer; 10 bills
		 // plus the footer give getCount() 11, which needs lastVisiblePosition 10.
		 if (!(lastVisiblePosition == listView.getCount()-1)) return; // 计算Item中显现的最后一个Item的位置
	        int theItem = lastVisiblePosition;
	        if (!loading){
	            // Requests only when none is in flight and scrolling has stopped; currentPage is
	            // advanced before the call, so the new page number is the one sent.
	            if (theItem == listView.getCount() - 1 && scrollState  == SCROLL_STATE_IDLE) {
	                if (currentPage + 1 <= pageCount){
	                    currentPage += 1;
	                    loadBills(currentPage);
	                    setFooterState(true, false);
	                } else {
                        // Shown when every known page is loaded, or before the first response has
                        // set pageCount.
                        ToastUtil.showToast(this, "已是最后一条");
	                }
	            }
	        }
	}
	
	/**
	 * Adapter over bills; each row shows one receipt and a nested list of its line items.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return bills.size();
		}

		@Override
		public Object getItem(int position) {
			return bills.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BillHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.admin_report_bill_list_item, parent, false);
				holder = new BillHolder();
				holder.orderNo = (TextView)convertView.findViewById(R.id.txt_order_no);
				holder.table = (TextView) convertView.findViewById(R.id.txt_table);
				holder.createTime = (TextView) convertView.findViewById(R.id.txt_create_time);
				holder.total = (TextView) convertView.findViewById(R.id.txt_total);
				holder.discount = (TextView) convertView.findViewById(R.id.txt_discount);
				holder.deduction = (TextView) convertView.findViewById(R.id.txt_deduction);
				holder.billItemList = (ListView) convertView.findViewById(R.id.list_view_billItem);
				holder.waiter = (TextView) convertView.findViewById(R.id.txt_waiter);
                holder.cashier = (TextView) convertView.findViewById(R.id.txt_cashier);
                holder.paidLayout = (LinearLayout) convertView.findViewById(R.id.ll_paid);
				convertView.setTag(holder);
			} else {
				holder = (BillHolder) convertView.getTag();
			}

			TableOrder order = bills.get(position);
			// createTime is shown as a full date and time, using a formatter built for each row.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			String cTime = format.format(order.createTime);
			
			Receipt receipt = order.receipt;
			
			String no = receipt.orderNo;
			// A missing order number, waiter or cashier is shown as "--".
			holder.orderNo.setText(TextUtils.isEmpty(no) ? "--" : no);
			
			holder.table.setText(order.tableName);
			holder.createTime.setText(cTime);
			// Money is shown with one decimal, so 30 becomes "￥30.0".
			holder.total.setText(String.format("￥%.1f", receipt.total));
			holder.discount.setText(String.format("%d", receipt.discount));
			holder.deduction.setText(String.format("￥%.1f", receipt.deduction));
			
			String waiter = receipt.waiter;
			holder.waiter.setText(TextUtils.isEmpty(waiter) ? "--" : waiter);
			
			String cashier = receipt.cashier;
            holder.cashier.setText(TextUtils.isEmpty(cashier) ? "--" : cashier);
			
			// A fresh BillItemAdapter is built on every bind, so a recycled row's nested list
			// shows the current bill's items.
			BillItemAdapter adapter = new BillItemAdapter(position);
			holder.billItemList.setAdapter(adapter);
			
			// The row may be recycled, so the previous bill's payment lines are cleared first.
			// Each payment channel then gets its own line; with none, one line shows the receipt's
			// paid total under the generic label.
			holder.paidLayout.removeAllViews();
			if(receipt.payments != null && 
			        receipt.payments.size() > 0) {
                for(PaymentChannel payment : receipt.payments) {
                    holder.paidLayout.addView(createPaidView(payment.channelName, payment.paidMoney));
                }
			} else {
                holder.paidLayout.addView(createPaidView(getString(R.string.report_bill_paid), receipt.paid));
			}
			return convertView;
		}
		
		// Inflated without a parent, so the view's own layout params are not applied; the amount
		// uses the same one-decimal currency format as the row.
		private View createPaidView(String name, double money) {
		    View view = LayoutInflater
                    .from(getApplicationContext())
                    .inflate(R.layout.waiter_report_bill_paid_view, null);
            ((TextView)view.findViewById(R.id.tv_paid_name)).setText(name);
            ((TextView)view.findViewById(R.id.tv_paid_money)).setText(String.format("￥%.1f", money));
            return view;
		}
	};

	/**
	 * Caches a row's views in the convertView tag so recycled rows skip findViewById.
	 */
	private final class BillHolder {
		TextView orderNo;
		TextView table;
		TextView createTime;
		TextView total;
		TextView discount;
		TextView deduction;
		ListView billItemList;
		TextView waiter;
        TextView cashier;
        LinearLayout paidLayout;
	}

	private final class BillItemHolder {
		TextView title;
		TextView price;
		TextView count;
		TextView remark;
		LinearLayout itemsLayout;
	}

	/**
	 * Lists one receipt's line items inside a bill row, and keeps the receipt's waiter so lines
	 * entered by someone else can be labeled.
	 */
	private final class BillItemAdapter extends BaseAdapter {
        
        private String waiterName;
        
		List<BillItem> items;

		/**
		 * Reads the bill from bills by position when constructed, so it must be created while
		 * bills still holds that bill.
		 */
		public BillItemAdapter(int billPosition) {
			TableOrder bill = bills.get(billPosition);
			Receipt receipt = bill.receipt;
			this.waiterName = receipt.waiter;
			this.items = receipt.details;
		}

		/**
		 * Both return false, so no line in the nested list can be selected or clicked.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			return false;
		}

		public int getCount() {
			// A receipt without details gives an empty nested list instead of failing on null.
			return items != null ? items.size() : 0;
		}

		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			BillItemHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.admin_report_billitem_list_item, parent, false);
				holder = new BillItemHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.remark = (TextView) convertView.findViewById(R.id.txt_remark);
				holder.itemsLayout = (LinearLayout)convertView.findViewById(R.id.items_linear);
				convertView.setTag(holder);
			} else {
				holder = (BillItemHolder) convertView.getTag();
			}

			BillItem orderItem = items.get(position);
			holder.title.setText(orderItem.name);
			holder.price.setText(String.format("%.1f/%s", orderItem.price, orderItem.unit));
			// The amount is formatted to two decimals before NumberUtils.stripTrailingZeros is
			// applied.
			holder.count.setText(NumberUtils.stripTrailingZeros(String.format("%.2f",orderItem.amount)));
			
			String content = orderItem.remark;

            // state 1: the dish was returned
            if (orderItem.state != null && orderItem.waiter != null
                    && orderItem.state.intValue() == 1) {
                if (content != null && !"".equals(content)) {
                    content = String.format("%s （退菜操作员：%s）", content,
                            orderItem.waiter);
                } else {
                    content = String.format("（退菜操作员：%s）", orderItem.waiter);
                }
            }else if(orderItem.waiter != null && !orderItem.waiter.equals(this.waiterName)){
            	if (content != null && !"".equals(content)) {
            		content = String.format("%s （加菜操作员：%s）", content,orderItem.waiter);
            	}else{
            		content = String.format("（加菜操作员：%s）",orderItem.waiter);
            	}
            }
			
            // The remark view is hidden when nothing is left to show, such as an empty remark on
            // an unlabeled line.
            if (content != null && !"".equals(content)){
            	holder.remark.setVisibility(View.VISIBLE);
            	holder.remark.setText(content);
            }else{
            	holder.remark.setVisibility(View.GONE);
            }
            
            // Cleared first because the row may have been recycled from another item.
            holder.itemsLayout.removeAllViews();
            if(orderItem.garnishes != null && orderItem.garnishes.size() > 0){
            	View gView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.waiter_billitem_garnish, parent, false);
            	TextView gTxt = (TextView)gView.findViewById(R.id.txt_garnish);
            	
            	StringBuffer sb = new StringBuffer();
            	for(Garnish g : orderItem.garnishes){
            		// One entry per garnish: name "egg", price 2 and amount 1 give "egg(2.0) x 1
            		// ", and the trailing spaces separate entries.
            		sb.append(String.format(Locale.CHINA, "%s(%.1f) x %.0f   ",g.name,g.price,g.amount));
            	}
            	gTxt.setText(sb.toString());
            	holder.itemsLayout.addView(gView);
            	holder.itemsLayout.setVisibility(View.VISIBLE);
            }else{
            	holder.itemsLayout.setVisibility(View.GONE);
            }
            // Only state 1 counts as returned; a null or any other state leaves the text unstruck.
            boolean isDelete = false;
            if(orderItem.state != null){
            	if(orderItem.state.intValue() == 1){
            		isDelete = true;
            	}
            }
            
            // Set both ways on every bind, because a recycled view's paint keeps the
            // strike-through flag from the item it showed before.
            holder.title.getPaint().setStrikeThruText(isDelete);
            holder.price.getPaint().setStrikeThruText(isDelete);
            holder.count.getPaint().setStrikeThruText(isDelete);

			return convertView;
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page record under the same page name that onResume starts, so the two
		// calls must stay paired.
		MobclickAgent.onPageEnd("账单详情");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("账单详情");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Handles the home button enabled in onCreate by closing this activity.
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
