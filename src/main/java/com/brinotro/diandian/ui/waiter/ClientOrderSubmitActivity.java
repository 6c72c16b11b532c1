/*
 * Turns a client order, passed in the "ClientOrder" extra, into an editable cart and submits it.
 * onCreate rebuilds the cart from the order detail's items, using local menu dishes repriced to
 * the order's prices, and shows the contact fields only for type 1. The list adapter draws the
 * cart lines with their garnish rows. Long presses and garnish count changes edit cart lines
 * through static helpers that take the activity explicitly and are shared by the nested listeners.
 * Submit sends the cart through SyncTask, and SubmitCallback then confirms the client order before
 * closing the screen.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.model.Garnish;
import com.brinotro.diandian.task.ClientOrderTask;
import com.brinotro.diandian.task.SyncTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.widget.NumberView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClientOrderSubmitActivity extends ListActivity implements View.OnClickListener {

    private TextView phoneView;
    private TextView nameView;
    private TextView addressView;
    TextView totalView;

    /**
     * The adapter positions, the garnish listeners and updateTotal all index into cart.items, so
     * these positions must stay stable.
     */
    OrderCart cart = new OrderCart();
    BaseAdapter adapter;

    /**
     * Set in onCreate and needed by submit and by the callbacks. Its data string is parsed with
     * OrderDetail.fromJson each time it is used.
     */
    OrderRecord clientOrder;

    private LocalCacheStore dataStore;

    public ClientOrderSubmitActivity()
    {
        // Created in the constructor because the adapter reads the cart only when rows are drawn.
        adapter = new CartAdapter(this);
    }

    /**
     * Builds one garnish row showing the name, the price with one decimal and the unit (for
     * example, 2.5 and "bowl" give "2.5/bowl") and the current quantity. Its listener keeps the
     * line position and the row so that count changes reach the right cart line.
     */
    static View createGarnishView(ClientOrderSubmitActivity activity, ViewGroup parent, LinearLayout garnishLayout,
            int position, Garnish garnish) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.waiter_temp_garnish_list_item, parent, false);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView priceView = (TextView) view.findViewById(R.id.price);
        NumberView countView = (NumberView) view.findViewById(R.id.count_view);
        titleView.setText(garnish.name);
        priceView.setText(String.format("%.1f/%s", garnish.price, garnish.unit));
        countView.setAmount(garnish.quantity);
        countView.setOnCountChangeListener(new GarnishCountListener(activity, garnish, position, garnishLayout, view));
        return view;
    }

    // only entries of type 0 take garnishes
    static void addGarnish(ClientOrderSubmitActivity activity, int position, Garnish garnish) {
        OrderCart.OrderItem entry = activity.cart.items.get(position);
        if (entry.getType() == 0) {
            ((OrderCart.DishOrderItem) entry).setOptionCount(garnish);
        }
    }

    /**
     * Removing and then inserting at the same index keeps the positions of the other lines
     * unchanged.
     */
    static void replaceEntry(ClientOrderSubmitActivity activity, int position, OrderCart.DishOrderItem entry) {
        activity.cart.items.remove(position);
        activity.cart.items.add(position, entry);
    }

    /**
     * The menu item index, 0 for remark and 1 for garnish, is what EntryMenuListener switches on.
     */
    static void showEntryMenu(ClientOrderSubmitActivity activity, OrderCart.DishOrderItem entry, int position) {
        new AlertDialog.Builder(activity).setTitle(entry.getName())
                .setItems(new String[]{"添加备注", "添加配菜"},
                new EntryMenuListener(activity, entry, position)).create().show();
    }

    static void finishWithResult(ClientOrderSubmitActivity activity) {
        activity.setResult(RESULT_OK, new Intent());
        activity.finish();
    }

    /**
     * Sums getTotal over every line and shows the result with one decimal. For example, lines of
     * 12.0 and 8.5 show "合计：￥20.5".
     */
    static void updateTotal(ClientOrderSubmitActivity activity) {
        Iterator iterator = activity.cart.items.iterator();
        double total = 0.0;
        while (iterator.hasNext()) {
            total += ((OrderCart.OrderItem) iterator.next()).getTotal();
        }
        activity.totalView.setText(String.format("合计：￥%.1f", total));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_submit:
                // An empty cart makes submit do nothing.
                if (cart.items.size() > 0) {
                    String orderId = clientOrder.id;
                    // The table name, contact info and items all come from the order detail, which
                    // is re-parsed each time.
                    String tableName = OrderRecord.OrderDetail.fromJson(clientOrder.data).tableName;
                    int orderType = clientOrder.type;
                    // The waiter name is read from the "RealName" device preference.
                    String waiter =  dataStore.getDevicePref("RealName");

                    // Types 1 and 2 replace the detail's table name with fixed labels. Other types
                    // keep it.
                    switch (orderType) {
                        case 1:
                            tableName = "外卖";
                            break;
                        case 2:
                            tableName = "打包";
                            break;
                    }

                    // The activity serves both as the callback's owner and as its Context.
                    SyncTask submitter = new SyncTask(this, new SubmitCallback(this, this));
                    ContactInfo customerInfo = OrderRecord.OrderDetail.fromJson(clientOrder.data).address;
                    // The cart lines are converted using the order type.
                    List items = cart.toReportItems(orderType);
                    submitter.submitOrder(orderId, tableName, waiter, customerInfo, 1, orderType, null, items);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_order_submit);

        // dataStore must be set before the cart is built below, because that step looks up menu
        // dishes.
        dataStore = ((MyApp)getApplication()).dataStore;

        getActionBar().setHomeButtonEnabled(true);

        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        totalView = (TextView) findViewById(R.id.total);

        phoneView = (TextView) findViewById(R.id.txt_phone);
        nameView = (TextView) findViewById(R.id.txt_name);
        addressView = (TextView) findViewById(R.id.txt_address);

        // The extra is required: every line that follows dereferences clientOrder.
        clientOrder = (OrderRecord) getIntent().getSerializableExtra("ClientOrder");

        int orderType = clientOrder.type;
        // Only type 1 shows the take-out contact section; all other types hide it.
        if (1 == orderType) {
            findViewById(R.id.layout_take_out).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.layout_take_out).setVisibility(View.GONE);
        }

        setListAdapter(adapter);
        // The first total comes from the detail's own sum, with two decimals and no label.
        // updateTotal replaces it with the cart sum on the first edit.
        totalView.setText(String.format("￥%.2f", OrderRecord.OrderDetail.fromJson(clientOrder.data).getSum()));
        ContactInfo customerInfo = OrderRecord.OrderDetail.fromJson(clientOrder.data).address;
        // The contact fields stay empty when the detail has no address.
        if (customerInfo != null) {
            phoneView.setText(customerInfo.phone);
            nameView.setText(customerInfo.name);
            addressView.setText(customerInfo.address);
        }

        List<OrderRecord.OrderDetail.OrderItem> items = OrderRecord.OrderDetail.fromJson(clientOrder.data).items;
        // When the detail has no items the cart stays empty, so submit does nothing.
        if (items != null)
            for (OrderRecord.OrderDetail.OrderItem item : items) {
                Dish orderDish = dataStore.getMenu(item.menuId);
                // The dish from the local menu gets the order's price, so the cart totals use the
                // price the client ordered at.
                orderDish.price = item.price;
                cart.addDish(orderDish, item.count);
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cart lines with their garnish rows; a long press on a dish line opens its menu.
     */
    static final class CartAdapter extends BaseAdapter {
        private final ClientOrderSubmitActivity activity;

        CartAdapter(ClientOrderSubmitActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.cart.items.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.cart.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final OrderCart.OrderItem item = (OrderCart.OrderItem) getItem(position);
            // Recycled rows are reused, so every field below is set again on each call.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_order_detail_item, parent, false);
            }
            ((TextView) view.findViewById(R.id.title)).setText(item.getName());
            ((TextView) view.findViewById(R.id.price)).setText(String.format("%.1f/%s", item.getPrice(), item.getUnit()));
            ((TextView) view.findViewById(R.id.txt_count)).setText(String.format("%.1f", item.getCount()));
            TextView remarkView = (TextView) view.findViewById(R.id.txt_remark);
            remarkView.setText(item.getRemark());
            // The remark line is shown only when the remark is non-null and not empty.
            remarkView.setVisibility(item.getRemark() != null && !item.getRemark().equals("") ? View.VISIBLE : View.GONE);
            LinearLayout garnishLayout = (LinearLayout) view.findViewById(R.id.items_linear);
            // A recycled row still holds the garnish rows of the line it showed before, so they
            // are cleared first.
            garnishLayout.removeAllViews();
            if (item instanceof OrderCart.DishOrderItem) {
                for (Garnish garnish : ((OrderCart.DishOrderItem) item).options) {
                    garnishLayout.addView(createGarnishView(activity, parent, garnishLayout, position, garnish));
                }
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showEntryMenu(activity, (OrderCart.DishOrderItem) item, position);
                        // Returning false reports the long press as not consumed.
                        return false;
                    }
                });
            } else {
                // Clears a listener left on a recycled row from an earlier dish line.
                view.setOnLongClickListener(null);
            }
            return view;
        }
    }

    /**
     * A garnish count edit: 0 removes its row; the total is recomputed.
     */
    static final class GarnishCountListener implements NumberView.OnCountChangeListener {
        private final ClientOrderSubmitActivity activity;
        private final Garnish garnish;
        private final int position;
        private final LinearLayout layout;
        private final View row;

        GarnishCountListener(ClientOrderSubmitActivity activity, Garnish garnish, int position, LinearLayout layout, View row) {
            this.activity = activity;
            this.garnish = garnish;
            this.position = position;
            this.layout = layout;
            this.row = row;
        }

        @Override
        public void onCountChanged(double amount) {
            // The amount is truncated to an int, so 2.7 becomes 2.
            garnish.quantity = (int) amount;
            // The count is written back to the cart line, which happens only for lines of type 0.
            addGarnish(activity, position, garnish);
            if (amount == 0.0D) {
                // Only the row view is removed here; the garnish object itself is not removed.
                layout.removeView(row);
            }
            updateTotal(activity);
        }
    }

    /**
     * 0 edits the remark, 1 the garnishes of the dish line.
     */
    static final class EntryMenuListener implements DialogInterface.OnClickListener {
        private final ClientOrderSubmitActivity activity;
        private final OrderCart.DishOrderItem entry;
        private final int position;

        EntryMenuListener(ClientOrderSubmitActivity activity, OrderCart.DishOrderItem entry, int position) {
            this.activity = activity;
            this.entry = entry;
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    new RemarkDialog(activity).show(entry, new RemarkDialog.RemarkCallback() {
                        @Override
                        public void onRemarkChanged(String newRemark) {
                            // Only a redraw is needed, because the remark dialog edits the entry
                            // it was given.
                            activity.adapter.notifyDataSetChanged();
                        }
                    });
                    break;
                case 1:
                    new GarnishDialog(activity).showGarnishDialog(entry, new GarnishDialog.OnGarnishPickedListener() {
                        @Override
                        public void onPicked(OrderCart.DishOrderItem picked) {
                            // The picked line replaces the one at the same position, and then the
                            // list and total are refreshed.
                            replaceEntry(activity, position, picked);
                            activity.adapter.notifyDataSetChanged();
                            updateTotal(activity);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * After /order/submit succeeds the client order is confirmed (state 1); status 200 closes the
     * screen with RESULT_OK.
     */
    static final class SubmitCallback extends TaskCallback {
        private final ClientOrderSubmitActivity activity;

        SubmitCallback(ClientOrderSubmitActivity activity, Context context) {
            super(context);
            this.activity = activity;
        }

        @Override
        public void handleResult(int type, Object result) {
            // A null result means the request failed and is reported as a network error.
            OrderResult r = (OrderResult) result;
            if (r == null) {
                ToastUtil.showError(activity, R.string.hint_network_error);
                return;
            }
            // A non-zero code shows the server's message and stops, so the client order is not
            // confirmed.
            if (r.code != 0) {
                ToastUtil.showError(activity, r.message);
                return;
            }
            new ClientOrderTask(context, new TaskCallback(context) {
                @Override
                public void handleResult(int type, Object result) {
                    // Using equals on a boxed 200 is false for a null or non-Integer result, so
                    // any other outcome leaves the screen open.
                    if (type == 2 && Integer.valueOf(200).equals(result)) {
                        ToastUtil.showToast(activity, "提交成功");
                        finishWithResult(activity);
                    }
                }
            }).process(activity.clientOrder.id, 1, null);
        }
    }
}
