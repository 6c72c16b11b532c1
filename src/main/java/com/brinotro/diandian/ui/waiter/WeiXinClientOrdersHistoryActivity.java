/*
 * Lists client orders for a date range and opens the chosen one in WeiXinOrderInfoActivity.
 * onCreate loads today's orders, and the date button opens a DateRangeDialog whose selection
 * triggers another load. Each load runs a ClientOrderTask. Its callback replaces the shared orders
 * list and notifies the adapter, which builds rows from that list. Tapping a row passes the order
 * with From=1 to the detail screen, which hides its confirm_buttons_layout for that value.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.ContactInfo;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.task.ClientOrderTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DateRangeDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeiXinClientOrdersHistoryActivity extends Activity
        implements View.OnClickListener, DateRangeDialog.DateRangeListener {

    /**
     * Created on the first date-button click and reused for every later click.
     */
    private DateRangeDialog datePickerDialog;
    private ListView listView;
    /**
     * Null until the first load result arrives, and the adapter treats null as an empty list. Each
     * load replaces the whole list.
     */
    private List<OrderRecord> orders;

    /**
     * Keeps the four row TextViews in the row's tag, so recycled rows skip findViewById.
     */
    private final class OrderViewHolder {
        TextView titleView;
        TextView subTitleView;
        TextView totalView;
        TextView timeView;
    }

    /**
     * Reads the orders field directly, so after orders is replaced, notifyDataSetChanged is what
     * makes the list redraw with the new rows.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public final int getCount() {
            return orders != null ? orders.size() : 0;
        }

        @Override
        public final Object getItem(int position) {
            return orders != null ? orders.get(position) : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View v, ViewGroup parent) {
            View view;
            OrderViewHolder vh;

            // A new row is inflated and tagged only when the list offers no recycled view.
            // Otherwise the holder stored in the recycled view's tag is reused.
            if (null == v) {
                view = LayoutInflater.from(WeiXinClientOrdersHistoryActivity.this).inflate(
                        R.layout.client_order_list_item, parent, false);
                vh = new OrderViewHolder();
                vh.titleView = (TextView) view.findViewById(R.id.txt_title);
                vh.subTitleView = (TextView) view.findViewById(R.id.txt_sub_title);
                vh.totalView = (TextView) view.findViewById(R.id.txt_total);
                vh.timeView = (TextView) view.findViewById(R.id.txt_time);
                view.setTag(vh);
            } else {
                view = v;
                vh = (OrderViewHolder) view.getTag();
            }

            OrderRecord order = (OrderRecord) getItem(position);
            // Each row parses its order's data JSON here to get the table name, the contact
            // address and the sum.
            OrderRecord.OrderDetail detail = OrderRecord.OrderDetail.fromJson(order.data);
            switch (order.type) {
                case 0: // 店内点餐
                    vh.titleView.setText(String.format("店内点餐(%s)", detail.tableName));
                    String phone = order.phone;
                    // An empty, "0", "null" or missing phone shows as "---", the same placeholder
                    // WeiXinOrderInfoActivity uses.
                    if (phone == null || "".equals(phone) || "0".equals(phone)
                        || "null".equals(phone)) {
                        phone = "---";
                    }
                    vh.subTitleView.setText(String.format("电话：%s", phone));
                    break;
                case 1: // 外卖
                    // Take-out rows show the contact's address as the title and "phone(name)" as
                    // the subtitle.
                    ContactInfo contact = detail.address;
                    if (contact != null) {
                        vh.titleView.setText(String.format("外卖点餐(%s)", contact.address));
                        vh.subTitleView.setText(String.format("%s(%s)", contact.phone, contact.name));
                    }
                    break;
                default:
                    break;
            }

            Double sum = detail.getSum();
            // Two decimals are shown. For example, a sum of 12.5 appears as ￥12.50.
            vh.totalView.setText(String.format("￥%.2f", sum));

            vh.timeView.setText(String.format("点餐时间：%s", order.createTime));
            return view;
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pick_date:
                if (null == datePickerDialog) {
                    datePickerDialog = new DateRangeDialog(this, this);
                }
                datePickerDialog.show();
                break;
        }
    }

    @Override
    public final void onDatesSelected(String since, String until) {
        // Widens the picked dates to whole days: since starts at 00:00:00 and until ends at
        // 23:59:59, so both end dates are included.
        loadOrders(String.format("%s 00:00:00", since), String.format("%s 23:59:59", until));
    }

    // @formatter:off
    /** Callbacks for async orders loading */
    private final class OrdersCallback extends TaskCallback {

        public OrdersCallback(Context context) { super(context); }

        @Override
        public final void handleError(int what, Exception e) {
            super.handleError(what, e);
        }

        @Override
        public final void handleResult(int what, Object result) {

            switch (what) {
                /** Called after orders loaded */
                case 1:
                    // Replaces the list instead of merging it, so only the orders of the latest
                    // loaded range are shown.
                    orders = (List<OrderRecord>) result;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }
    // @formatter:on

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setHomeButtonEnabled(true);
        // Registered with AppActivityManager here and removed in onDestroy, which keeps the push
        // and remove paired.
        AppActivityManager.getInstance().pushActivity(this);
        setContentView(R.layout.activity_client_orders_history);

        findViewById(R.id.btn_pick_date).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        // Builds today's yyyy-MM-dd string from the device clock and loads that whole day, the
        // same range shape that onDatesSelected produces.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String today = dateFormat.format(new Date());
        loadOrders(String.format("%s 00:00:00", today), String.format("%s 23:59:59", today));

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view,
                                                  int position, long id) {
                        // The row position maps straight into the orders list. From=1 makes
                        // WeiXinOrderInfoActivity hide its confirm_buttons_layout.
                        OrderRecord order = (OrderRecord) adapter.getItem(position);
                        Intent intent = new Intent(WeiXinClientOrdersHistoryActivity.this, WeiXinOrderInfoActivity.class);
                        intent.putExtra("ClientOrder", order);
                        intent.putExtra("From", 1);
                        startActivityForResult(intent, 0);
                    }
                });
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
        return false;
    }

    private void loadOrders(String since, String until) {
        // Each call starts a new task with a new callback. The loaded list arrives in
        // OrdersCallback.handleResult under what 1.
        new ClientOrderTask(this, new OrdersCallback(this)).load(
                0, null, since, until, true);
    }
}
