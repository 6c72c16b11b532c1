/*
 * Lists client orders that ClientOrderTask loads for a date range. On creation the range is today;
 * after that it is whatever range DateRangeDialog returns, widened to full-day timestamps.
 * HistoryLoadCallback replaces the order list and refreshes the adapter. Tapping a row opens
 * WeiXinOrderInfoActivity with that order and "From" set to 1.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.task.ClientOrderTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DateRangeDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClientOrdersHistoryActivity extends Activity implements View.OnClickListener, DateRangeDialog.DateRangeListener {

    private ListView listView;
    private DateRangeDialog datePicker;

    /**
     * Stays null until the first load returns; until then the adapter reports no rows.
     */
    List orders;
    BaseAdapter adapter;

    public ClientOrdersHistoryActivity()
    {
        // Created in the constructor because it reads orders only when rows are drawn.
        adapter = new HistoryAdapter(this);
    }

    /**
     * Each call starts a new load task, and its result replaces the whole list.
     */
    private void loadOrders(String beginTime, String endTime) {
        ClientOrderTask loader = new ClientOrderTask(this, new HistoryLoadCallback(this, this));
        loader.load(0, null, beginTime, endTime, true);
    }

    @Override
    public final void onDatesSelected(String beginDate, String endDate) {
        // Widens the chosen days to whole days. For example, "D1" and "D2" become "D1 00:00:00"
        // and "D2 23:59:59".
        loadOrders(String.format("%s 00:00:00", beginDate), String.format("%s 23:59:59", endDate));
    }


    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btn_pick_date:
                // The dialog is created on the first tap and reused after that.
                if (datePicker == null)
                    datePicker = new DateRangeDialog(this, this);
                datePicker.show();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);

        AppActivityManager.getInstance().pushActivity(this);

        setContentView(R.layout.activity_client_orders_history);
        findViewById(R.id.btn_pick_date).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        // Both ends of the range use today's yyyy-MM-dd date, so the first load covers one day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        loadOrders(String.format("%s 00:00:00", df.format(new Date())),
                String.format("%s 23:59:59", df.format(new Date()))
        );

        listView.setOnItemClickListener(new HistoryItemClickListener(this));
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns false without calling super for every item.
        return false;
    }

    /**
     * One row per order: title, total and order time.
     */
    static final class HistoryAdapter extends BaseAdapter {
        private final ClientOrdersHistoryActivity activity;

        HistoryAdapter(ClientOrdersHistoryActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.orders != null ? activity.orders.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return activity.orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.client_order_list_item, parent, false);
            }
            OrderRecord order = (OrderRecord) getItem(position);
            // The order's data is parsed again on every row draw.
            OrderRecord.OrderDetail detail = OrderRecord.OrderDetail.fromJson(order.data);
            ((TextView) view.findViewById(R.id.txt_title)).setText(order.type == 0
                    ? String.format("店内点餐(%s)", detail.tableName) : "外卖点餐");
            ((TextView) view.findViewById(R.id.txt_total)).setText(String.format("￥%.2f", detail.getSum()));
            ((TextView) view.findViewById(R.id.txt_time)).setText(String.format("点餐时间：%s", order.createTime));
            return view;
        }
    }

    /**
     * Result 1 of the load is the order list.
     */
    static final class HistoryLoadCallback extends TaskCallback {
        private final ClientOrdersHistoryActivity activity;

        HistoryLoadCallback(ClientOrdersHistoryActivity activity, Context context) {
            super(context);
            this.activity = activity;
        }

        @Override
        public void handleResult(int what, Object result) {
            // Result codes other than 1 are ignored, so the list keeps its previous contents.
            if (what == 1) {
                activity.orders = (List) result;
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the order read-only ("From" = 1).
     */
    static final class HistoryItemClickListener implements AdapterView.OnItemClickListener {
        private final ClientOrdersHistoryActivity activity;

        HistoryItemClickListener(ClientOrdersHistoryActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(activity, WeiXinOrderInfoActivity.class);
            // The extra name matches the one ClientOrderSubmitActivity reads.
            intent.putExtra("ClientOrder", (OrderRecord) activity.adapter.getItem(position));
            intent.putExtra("From", 1);
            activity.startActivityForResult(intent, 0);
        }
    }
}
