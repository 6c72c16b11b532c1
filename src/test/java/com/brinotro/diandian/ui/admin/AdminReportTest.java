/*
 * Checks the admin report screens: the cells of the operation grid, the figures in the daily
 * report, and the paged list of closed bills. Each test first creates closed bills with
 * OrderService against w.store. It then opens a screen with Robolectric and calls idle() before
 * reading views. cell(n) builds a fresh host and OperationFragment on every call and returns the
 * intent the n-th grid cell starts, so each cell is checked on its own. Paging is driven by
 * calling the activity's scroll callbacks directly.
 */
package com.brinotro.diandian.ui.admin;

import static com.brinotro.diandian.ui.admin.AdminWorld.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.logic.sync.CheckoutInfo;
import com.brinotro.diandian.logic.sync.OrderService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminReportTest {

    private AdminWorld w;

    @Before
    public void setUp() throws Exception {
        w = new AdminWorld(true);
    }

    /** Closed bills at table A1, each with two bowls of noodles at 10. */
    private void closedBills(int count) throws Exception {
        // Every round uses its own user id and item id ("u"+i, "n"+i). Each round also checks its
        // bill out before the next order is submitted.
        OrderService orders = new OrderService(w.store);
        for (int i = 0; i < count; i++) {
            CachedOrder.BillItem noodles = new CachedOrder.BillItem("n" + i, "面条", "boss", 10.0, 10.0, "碗",
                    false, false, 2.0, 3, 0, null, new ArrayList<CachedOrder.Garnish>());
            orders.submitOrder("u" + i, "A1", "boss", null, 0, 0, null, Collections.singletonList(noodles));
            CachedOrder bill = w.store.getOpenBillsByTable("A1").get(0);
            orders.checkOut(new CheckoutInfo(bill, "boss", 20, 100, 0, 20, null));
        }
    }

    /**
     * Clicking through performItemClick with a null view reaches the grid's item listener. The
     * intent it starts is read from the host's shadow.
     */
    private Intent cell(int position) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OperationFragment f = new OperationFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        GridView grid = (GridView) f.getView().findViewById(R.id.gvOperation);
        grid.performItemClick(null, position, position);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void reportCellsOpenTheirPeriodAndTheDailyReportShowsTheFigures() throws Exception {
        // Two closed bills, each with 2 bowls at 10.0, feed the daily figures asserted below.
        closedBills(2);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String today = day.format(new Date());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -3);
        // Cell 4 asks for reportType 3, with a startTime three days back at 00:00:00. The expected
        // day is computed here with the same yyyy-MM-dd pattern.
        Intent performance = cell(4);
        assertEquals(3, performance.getIntExtra("reportType", -1));
        assertEquals(day.format(c.getTime()) + " 00:00:00", performance.getStringExtra("startTime"));
        assertEquals(1, cell(1).getIntExtra("reportType", -1));
        assertEquals(ReportBillListActivity.class.getName(), cell(3).getComponent().getClassName());

        // Cell 0 is the daily report: it carries the restaurant id and an endTime of today at
        // 23:59:59. That same intent then starts AdminReportActivity.
        Intent daily = cell(0);
        assertEquals(w.restaurant.id, daily.getStringExtra("restaurantID"));
        assertEquals(today + " 23:59:59", daily.getStringExtra("endTime"));
        AdminReportActivity a = Robolectric.buildActivity(AdminReportActivity.class, daily).setup().get();
        idle();
        assertEquals("日报表", a.getTitle().toString());
        // Two bills of 20 each give 共2单 and ￥40.0. The noodle row sums them to 2+2=4 bowls, also
        // ￥40.0.
        assertEquals("共2单，合计￥40.0", ((TextView) a.findViewById(R.id.txt_report_total)).getText().toString());
        ListView list = (ListView) a.findViewById(R.id.list_view);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("面条", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("4  ￥40.0", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    /**
     * Reports the last row as visible, then reports the idle scroll state. Together these ask the
     * activity for the next page, and idle() waits for the load.
     */
    private static void scrollToEnd(ReportBillListActivity a, ListView list) {
        a.onScroll(list, 0, list.getCount(), list.getCount());
        a.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    @Test
    public void detailBillsComeInPagesOfTenAndByDateRange() throws Exception {
        // Eleven bills with a page size of ten: the first load shows 10 rows and the first scroll
        // to the end adds the eleventh. A further scroll finds nothing more and shows the 已是最后一条
        // toast. Footer rows are subtracted from every adapter count.
        closedBills(11);
        ReportBillListActivity a = Robolectric.buildActivity(ReportBillListActivity.class).setup().get();
        idle();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // Each bill row shows the bill total of ￥20.0 and its table, A1.
        assertEquals("￥20.0", ((TextView) row.findViewById(R.id.txt_total)).getText().toString());
        assertEquals("A1", ((TextView) row.findViewById(R.id.txt_table)).getText().toString());

        scrollToEnd(a, list);
        assertEquals(11, list.getAdapter().getCount() - list.getFooterViewsCount());
        scrollToEnd(a, list);
        assertEquals("已是最后一条", ShadowToast.getTextOfLatestToast());

        // a range picked while rows are shown empties the list at once, and its answer is dropped
        // when another range follows; then an empty range, then a range the server refuses:
        // paging still answers the scroll
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        a.onDatesSelected(today, today);
        // The list gets a real 480 by 800 layout between the two range picks. idle() runs only
        // after the second pick, so only the answer for the 2000 range is checked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        a.onDatesSelected("2000-01-01", "2000-01-02");
        idle();
        // No bills fall in the 2000 range, so no rows remain and the no-data message is visible.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.txt_no_data_message).getVisibility());
        // x is not a date. ShadowToast.reset clears any toast left by this refused range, so the
        // last assertion sees only the toast caused by the scroll.
        a.onDatesSelected("x", "x");
        idle();
        ShadowToast.reset();
        scrollToEnd(a, list);
        assertEquals("已是最后一条", ShadowToast.getTextOfLatestToast());
    }
}
