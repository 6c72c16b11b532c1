/*
 * Shows the sales summary of one period. onCreate reads the period and report type from the
 * intent, sets the title and period text, and starts a ReportTask query. ReportCallback receives
 * the result and, unless it is null or the activity is finishing, passes the JSON to showReport,
 * which fills the total line and the dish list. A JSONException thrown while reading a dish goes
 * to the callback's handleError.
 */
package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.task.ReportTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Summary report of one period, opened from the report grid with the extras restaurantID,
 * reportType (0 daily, 1 monthly, 2 yearly, 3 performance), startTime and endTime. The figures come
 * from /bill/queryFoodSalesReport: {"StartTime", "EndTime", "BillCount", "Total",
 * "Foods":[{"Name","Amount","Sum"}]}, the dishes sold in the period.
 */
public class AdminReportActivity extends Activity {

    /**
     * Indexed by the reportType extra, so the order must follow the type numbers.
     */
    private static final String[] TITLES = {"日报表", "月报表", "年报表", "绩效报表"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_report);
        getActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        String restaurantId = intent.getStringExtra("restaurantID");
        // A missing reportType extra gives 0, which selects the daily title.
        int reportType = intent.getIntExtra("reportType", 0);
        String startTime = intent.getStringExtra("startTime");
        String endTime = intent.getStringExtra("endTime");

        setTitle(TITLES[reportType]);
        ((TextView) findViewById(R.id.txt_report_period)).setText(String.format("%s ~ %s", startTime, endTime));

        new ReportTask(this, new ReportCallback(this)).query(restaurantId, startTime, endTime);
    }

    final class ReportCallback extends TaskCallback {
        public ReportCallback(Context context) {
            super(context);
        }

        @Override
        protected void handleResult(int taskType, Object value) {
            if (isFinishing()) {
                return;
            }
            // A null result is taken as a failed query and only shown as a toast; the list stays
            // empty.
            if (value == null) {
                ToastUtil.show(AdminReportActivity.this, "获取报表失败");
                return;
            }
            try {
                showReport((JSONObject) value);
            } catch (JSONException e) {
                handleError(taskType, e);
            }
        }
    }

    /**
     * Rows read the dish name over "amount  ￥sum".
     */
    void showReport(JSONObject report) throws JSONException {
        ((TextView) findViewById(R.id.txt_report_total)).setText(String.format("共%d单，合计￥%.1f",
                report.optInt("BillCount"), report.optDouble("Total", 0)));

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // A missing or non-array "Foods" gives null, so the loop ends at once and the list stays
        // empty. A missing BillCount or Total above shows as 0.
        JSONArray list = report.optJSONArray("Foods");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Map<String, String> row = new HashMap<String, String>();
            // getString and getDouble throw JSONException when a dish lacks Name, Amount or Sum.
            // The exception leaves showReport before the adapter is set.
            row.put("name", o.getString("Name"));
            // The amount is rounded to two decimals and then passed through
            // NumberUtils.stripTrailingZeros. The sum is shown with one decimal, so Sum 36 gives
            // "￥36.0".
            row.put("detail", String.format("%s  ￥%.1f", NumberUtils.stripTrailingZeros(String.format("%.2f", o.getDouble("Amount"))), o.getDouble("Sum")));
            rows.add(row);
        }
        ((ListView) findViewById(R.id.list_view)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[]{"name", "detail"},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button only closes this screen; the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
