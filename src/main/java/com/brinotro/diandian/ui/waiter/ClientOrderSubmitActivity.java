package com.brinotro.diandian.ui.waiter;

import android.app.AlertDialog;
import android.app.ListActivity;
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
import com.brinotro.diandian.data.DataStore;
import com.brinotro.diandian.model.ClientItem;
import com.brinotro.diandian.model.ClientOrder;
import com.brinotro.diandian.model.CustomerInfo;
import com.brinotro.diandian.model.OrderDish;
import com.brinotro.diandian.model.garnish.Garnish;
import com.brinotro.diandian.task.OrderSubmitter;
import com.brinotro.diandian.widget.NumberView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Review and edit a client order received as the "ClientOrder" extra, then submit it.
 */
public class ClientOrderSubmitActivity extends ListActivity implements View.OnClickListener {

    private TextView phoneView;
    private TextView nameView;
    private TextView addressView;
    TextView totalView;

    OrderCart cart = new OrderCart();
    BaseAdapter adapter;

    ClientOrder clientOrder;

    private DataStore dataStore;

    /**
     * The adapter is built here so it already exists when onCreate hands it to setListAdapter.
     */
    public ClientOrderSubmitActivity()
    {
        adapter = new CartAdapter(this);
    }

    static View createGarnishView(ClientOrderSubmitActivity activity, ViewGroup parent, LinearLayout garnishLayout,
            int position, Garnish garnish) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.waiter_temp_garnish_list_item, parent, false);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView priceView = (TextView) view.findViewById(R.id.price);
        NumberView countView = (NumberView) view.findViewById(R.id.count_view);
        titleView.setText(garnish.getName());
        // One decimal followed by the unit, e.g. 2.5/kg.
        priceView.setText(String.format("%.1f/%s", garnish.getPrice(), garnish.getUnit()));
        countView.setAmount(garnish.getCount().intValue());
        countView.setOnCountChangeListener(new GarnishCountListener(activity, garnish, position, garnishLayout, view));
        return view;
    }

    // only entries of type 0 take garnishes
    static void addGarnish(ClientOrderSubmitActivity activity, int position, Garnish garnish) {
        CartEntry entry = (CartEntry) activity.cart.entries.get(position);
        if (entry.getType() == 0) {
            ((DishEntry) entry).addGarnish(garnish);
        }
    }

    /**
     * Remove then insert at the same index, so the list size and the positions of other rows are
     * unchanged.
     */
    static void replaceEntry(ClientOrderSubmitActivity activity, int position, DishEntry entry) {
        activity.cart.entries.remove(position);
        activity.cart.entries.add(position, entry);
    }

    static void showEntryMenu(ClientOrderSubmitActivity activity, DishEntry entry, int position) {
        new AlertDialog.Builder(activity).setTitle(entry.dish.getName())
                .setItems(new String[]{"添加备注", "添加配菜"},
                new EntryMenuListener(activity, entry, position)).create().show();
    }

    static void finishWithResult(ClientOrderSubmitActivity activity) {
        activity.setResult(RESULT_OK, new Intent());
        activity.finish();
    }

    /**
     * Sums each entry's subtotal, e.g. 12.5 and 8 show as 合计：￥20.5. Until this first runs, the
     * label shows the order's stored total, formatted by onCreate with two decimals and no prefix.
     */
    static void updateTotal(ClientOrderSubmitActivity activity) {
        Iterator iterator = activity.cart.entries.iterator();
        double total = 0.0;
        while (iterator.hasNext()) {
            total += ((CartEntry) iterator.next()).getSubtotal();
        }
        activity.totalView.setText(String.format("合计：￥%.1f", Double.valueOf(total)));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_submit:
                // An empty cart submits nothing and leaves the screen open.
                if (cart.entries.size() > 0) {
                    String orderId = clientOrder.getOrderId();
                    String typeName = clientOrder.getDetail().getTypeName();
                    int orderType = clientOrder.getOrderType();
                    String owner =  dataStore.getValue("RealName");

                    // Types 1 and 2 replace the detail's type name with fixed labels. Other types
                    // keep it.
                    switch (orderType) {
                        case 1:
                            typeName = "外卖";
                            break;
                        case 2:
                            typeName = "打包";
                            break;
                    }

                    OrderSubmitter submitter = new OrderSubmitter(this, new SubmitCallback(this, this));
                    CustomerInfo customerInfo = clientOrder.getDetail().getCustomerInfo();
                    List items = new ArrayList();
                    for(CartEntry entry : (List<CartEntry>) cart.entries) {
                        entry.collectItems(items, new ItemCollector(this));
                    }
                    submitter.submit(orderId, typeName, owner, customerInfo, 1, orderType, items);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_order_submit);

        dataStore = ((MyApp)getApplication()).getDataStore();

        getActionBar().setHomeButtonEnabled(true);

        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        totalView = (TextView) findViewById(R.id.total);

        phoneView = (TextView) findViewById(R.id.txt_phone);
        nameView = (TextView) findViewById(R.id.txt_name);
        addressView = (TextView) findViewById(R.id.txt_address);

        // The extra is required; without it the next line throws.
        clientOrder = (ClientOrder) getIntent().getSerializableExtra("ClientOrder");

        int orderType = clientOrder.getOrderType();
        if (1 == orderType) {
            findViewById(R.id.layout_take_out).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.layout_take_out).setVisibility(View.GONE);
        }

        setListAdapter(adapter);
        totalView.setText(String.format("￥%.2f", clientOrder.getDetail().getTotal()));
        CustomerInfo customerInfo = clientOrder.getDetail().getCustomerInfo();
        if (customerInfo != null) {
            phoneView.setText(customerInfo.phone);
            nameView.setText(customerInfo.name);
            addressView.setText(customerInfo.address);
        }

        List<ClientItem> items = clientOrder.getDetail().getItems();
        // Every dish id must be found in the data store, or the next line throws. Quantity and
        // note are set on the dish first, because cart.add receives only the dish and the price.
        if (items != null)
            for (ClientItem item : items) {
                OrderDish orderDish = dataStore.findOrderDish(item.dishId);
                orderDish.setQuantity(item.quantity);
                orderDish.setNote(item.note);
                cart.add(orderDish, item.price);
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
}
