/*
 * Shows a pull-to-refresh list of client orders and keeps it in step with the server. loadOrders
 * picks a list type from the "listType" argument and starts a ClientOrderTask. The task's
 * OrderLoadCallback replaces orders, reports the count to orderCountListener and has the adapter
 * redraw. The adapter reads orders on every draw, so the screen always reflects the last method-1
 * result. Loads start in onActivityCreated, on a pull, and after a RESULT_OK from the details
 * activity opened in onItemClick.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.ContactInfo;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.entity.OrderRecord.OrderDetail;
import com.brinotro.diandian.task.ClientOrderTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.widget.RTPullListView;

import java.util.Collections;
import java.util.List;

/**
 * Lists client orders loaded by ClientOrderTask, newest first. Tapping a row opens its details. A
 * pull-to-refresh, or a RESULT_OK back from the details screen, loads the list again.
 */
public final class ClientOrderListFragment extends Fragment implements AdapterView.OnItemClickListener,
        RTPullListView.OnRefreshListener {
    /**
     * Package-visible so a host can set it. After each method-1 result it receives the order
     * count, or 0 when the result is null.
     */
    OrderCountListener orderCountListener;
    /**
     * Null until the first result arrives, and the adapter treats null as an empty list. Each load
     * replaces the whole list rather than merging into it.
     */
    private List<OrderRecord> orders;
    private RTPullListView listView;
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return orders != null ? orders.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return orders != null ? orders.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered. The holder caches the
                // four TextViews in the row's tag, so rebinding a recycled row skips findViewById.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.client_order_list_item, parent,
                        false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.txt_title);
                holder.subTitleView = (TextView) convertView.findViewById(R.id.txt_sub_title);
                holder.totalView = (TextView) convertView.findViewById(R.id.txt_total);
                holder.timeView = (TextView) convertView.findViewById(R.id.txt_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            OrderRecord record = (OrderRecord) getItem(position);
            // The order's content comes from the JSON in record.data and is decoded on every bind.
            // It supplies the table name, the delivery contact and the total.
            OrderDetail detail = OrderDetail.fromJson(record.data);

            // Type 0 rows show the table name and the caller's phone. Type 1 rows show the
            // delivery contact's name, address and phone.
            switch (record.type) {
                case 0:
                    holder.nameView.setText(String.format("店内点餐(%s)", detail.tableName));
                    String phone = record.phone;
                    // A phone that is null, empty, "0" or the text "null" is shown as "---".
                    if (phone == null || "".equals(phone) || "0".equals(phone) || "null".equals(phone)) {
                        phone = "---";
                    }
                    holder.subTitleView.setText(String.format("电话：%s", phone));
                    break;
                case 1:
                    ContactInfo contact = detail.address;
                    // When a delivery order has no contact, this row's title and subtitle are not
                    // set.
                    if (contact != null) {
                        holder.nameView.setText(String.format("外卖点餐(%s)", contact.name));
                        holder.subTitleView.setText(String.format("%s(%s)", contact.address, contact.phone));
                    }
                    break;
                default:
                    break;
            }

            Double sum = detail.getSum();

            // Only payState 1 is labelled paid, and every other value shows as unpaid. The sum is
            // printed with two decimals, so 12.5 appears as ￥12.50.
            switch (record.payState) {
                case 1:
                    holder.totalView.setText(String.format("￥%.2f(已付款)", sum));
                    break;
                default:
                    holder.totalView.setText(String.format("￥%.2f(未付款)", sum));
                    break;
            }
            holder.timeView.setText(String.format("点餐时间：%s", record.createTime));
            return convertView;
        }
    };
    private static boolean reloadRequested = false;

    public static boolean isReloadRequested() {
        return reloadRequested;
    }

    private void loadOrders() {
        Bundle args = getArguments();
        Integer listType;
        // A missing key reads as 0 and so loads list type 0. Any value other than 0 or 1 passes
        // null to the task.
        switch (args.getInt("listType")) {
            case 0:
                listType = 0;
                break;
            case 1:
                listType = 1;
                break;
            default:
                listType = null;
                break;
        }
        // Each call makes a new task and callback, and the results land in
        // OrderLoadCallback.handleResult.
        ClientOrderTask task = new ClientOrderTask(getActivity(), new OrderLoadCallback(getActivity()));
        task.load(0, listType, null, null, false);
    }

    @Override
    public void onRefresh() {
        loadOrders();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the activity exists, because both ClientOrderTask and the callback
        // take getActivity().
        loadOrders();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code counts. Only RESULT_OK reloads, so a cancelled return keeps the current
        // list.
        if (Activity.RESULT_OK == resultCode) {
            loadOrders();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client_order_list, container, false);
        listView = (RTPullListView) view.findViewById(R.id.client_order_list);
        // The adapter is attached before any load completes, so the list shows empty until
        // handleResult fills orders.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setonRefreshListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The record comes from the adapter, so it matches the reversed order shown on screen.
        OrderRecord record = (OrderRecord) adapter.getItem(position);
        Intent i = new Intent(getActivity(), WeiXinOrderInfoActivity.class);
        // The whole record travels in the intent under "ClientOrder", so OrderRecord must be a
        // type an Intent extra can hold.
        i.putExtra("ClientOrder", record);
        startActivityForResult(i, 0);
    }

    public interface OrderCountListener {
        void onCountChanged(int count);
    }

    private final class OrderLoadCallback extends TaskCallback {
        public OrderLoadCallback(Context context) {
            super(context);
        }

        @Override
        public void handleError(int method, Exception e) {
            // The refresh indicator is ended first so a failed pull does not stay in its loading
            // state; the base class then handles the error.
            listView.onRefreshComplete();
            super.handleError(method, e);
        }

        @Override
        public void handleResult(int method, Object result) {
            // Only method 1 replaces the list. Any other method code just ends the refresh.
            if (1 == method) {
                orders = (List<OrderRecord>) result;
                // Show the newest orders first
                if (orders != null) {
                    // The list object the task returned is reversed in place.
                    Collections.reverse(orders);
                }
                if (orderCountListener != null) {
                    if (orders != null) {
                        orderCountListener.onCountChanged(orders.size());
                    } else {
                        orderCountListener.onCountChanged(0);
                    }
                }
                adapter.notifyDataSetChanged();
            }
            listView.onRefreshComplete();
        }
    }

    private final class ViewHolder {
        TextView nameView;
        TextView subTitleView;
        TextView totalView;
        TextView timeView;
    }
}
