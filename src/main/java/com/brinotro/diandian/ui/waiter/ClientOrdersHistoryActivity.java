package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brinotro.diandian.ActivityRegistry;
import com.brinotro.diandian.R;
import com.brinotro.diandian.task.OrderHistoryLoader;
import com.brinotro.widget.DatePickerDialog;
import com.brinotro.widget.DateRangeListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClientOrdersHistoryActivity extends Activity implements View.OnClickListener, DateRangeListener {

    private ListView listView;
    private DatePickerDialog datePicker;

    List orders;
    BaseAdapter adapter;

    public ClientOrdersHistoryActivity()
    {
        adapter = new HistoryAdapter(this);
    }

    /**
     * Times are sent as "yyyy-MM-dd HH:mm:ss" strings.
     */
    private void loadOrders(String beginTime, String endTime) {
        OrderHistoryLoader loader = new OrderHistoryLoader(this, new HistoryLoadCallback(this, this));
        loader.load(0, null, beginTime, endTime, true);
    }

    @Override
    public final void onDateRangeSelected(String beginDate, String endDate) {
        // Widens the picked dates to whole days. The range runs from the begin date at 00:00:00 to
        // the end date at 23:59:59, so both ends are included.
        loadOrders(String.format("%s 00:00:00", beginDate), String.format("%s 23:59:59", endDate));
    }


    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btn_pick_date:
                // The dialog is created once and reused on later clicks.
                if (datePicker == null)
                    datePicker = new DatePickerDialog(this, this);
                datePicker.show();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);

        ActivityRegistry.getInstance().register(this);

        setContentView(R.layout.activity_client_orders_history);
        findViewById(R.id.btn_pick_date).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        // The first load covers today only, from 00:00:00 to 23:59:59.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        loadOrders(String.format("%s 00:00:00", df.format(new Date())),
                String.format("%s 23:59:59", df.format(new Date()))
        );

        listView.setOnItemClickListener(new HistoryItemClickListener(this));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate.
        ActivityRegistry.getInstance().unregister(this);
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
        // Always returns false; the item is never passed to the superclass.
        return false;
    }
}
