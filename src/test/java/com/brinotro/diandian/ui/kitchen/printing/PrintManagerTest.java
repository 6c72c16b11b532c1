/*
 * Exercises PrintManager in Robolectric against a small restaurant imported into the app's own
 * store. Setup zips a data.json with two categories of one dish each, rebuilds MenuCache from it
 * and builds an order with one item per category. saveSettings routes category c2 to printer p2,
 * everything else to default p1 and the check bill to p3, and each test builds its PrintManager
 * only after saving. Tests read each printer's queue straight from taskQueues.jobsByKey and poll
 * the jobs waiting there.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.ui.kitchen.KitchenPrinterSettings;
import com.brinotro.diandian.ui.kitchen.TaskToBePrintedListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kitchen print spooler's routing and queues (printing itself stops at the blanked commands). */
@RunWith(RobolectricTestRunner.class)
public class PrintManagerTest {

    /**
     * The store is the application's own dataStore, so settings and printed marks saved through it
     * are what each new PrintManager(app) reads.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final LocalCacheStore store = app.dataStore;
    private CachedOrder order;

    /** Imports a data file holding this data.json, as a download would. */
    private void importData(String json) throws IOException {
        File f = new File(app.getCacheDir(), "data.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        zip.putNextEntry(new ZipEntry("data.json"));
        // Written as UTF-8 so the Chinese captions reach the import unchanged.
        zip.write(json.getBytes("UTF-8"));
        zip.close();
        // importData reports success as a boolean; asserting it stops a test at once when the
        // archive is not accepted.
        assertTrue(store.importData(f));
    }

    @Before
    public void menuAndOrder() throws IOException {
        // Single quotes keep the literal readable and are swapped for double quotes before import;
        // c1 and c2 each hold one dish, so each category matches exactly one order item below.
        importData(("{'Restaurant':{'ID':'r1','Name':'n','Info':'','Owner':'o','AuthPassword':'k','Version':1,"
                + "'LastVersion':1,'Level':0},'MenuCategories':[{'ID':'c1','Caption':'热菜','RestaurantID':'r1',"
                + "'Version':1},{'ID':'c2','Caption':'凉菜','RestaurantID':'r1','Version':1}],'Menus':["
                + "{'ID':'m1','CategoryID':'c1','Caption':'宫保鸡丁','Price':20,'Version':1,'State':0},"
                + "{'ID':'m2','CategoryID':'c2','Caption':'拍黄瓜','Price':8,'Version':1,'State':0}],'LastVersion':1}")
                .replace('\'', '"'));
        // Clearing the static instance first makes init rebuild the cache from this test's import
        // instead of keeping one left by an earlier test.
        MenuCache.instance = null;
        MenuCache.init(store);
        // Bill b1 at table A1 holds i1, named after c1's dish, and i2 (amount 2), named after c2's
        // dish; c1 has no printer of its own in saveSettings, so i1 is expected on the default
        // printer.
        order = new CachedOrder("b1", "r1", "A1", "{\"order_no\":\"001\",\"waiter\":\"amy\",\"detail\":["
                + "{\"id\":\"i1\",\"name\":\"宫保鸡丁\",\"price\":20,\"amount\":1},"
                + "{\"id\":\"i2\",\"name\":\"拍黄瓜\",\"price\":8,\"amount\":2}]}", "", new Date(), 0, 1, 0);
    }

    // printers of no known kind get no worker, so their jobs stay queued
    private static PrinterConfig printer(String address) {
        PrinterConfig p = new PrinterConfig(address, address, 0);
        p.type = Printer.PrinterType.UNKNOWN;
        return p;
    }

    /**
     * style is the menu print style: the tests use 1, where one KitchenMenuTicket per printer
     * carries its items, and 0, where each dish gets its own ItemTicket.
     */
    private void saveSettings(int style) {
        KitchenPrinterSettings s = new KitchenPrinterSettings(store);
        s.printMenu = true;
        s.printMenuStyle = style;
        s.defaultPrinter = printer("p1");
        s.printerMap = new HashMap<String, PrinterConfig>();
        s.printerMap.put("c2", printer("p2"));
        s.printCheckBill = true;
        s.checkBillPrinter = printer("p3");
        s.saveSettings();
    }

    /**
     * Returns null for a printer that never had a job queued, which the restart test checks for.
     */
    private static LinkedBlockingQueue<PrintTask> queue(PrintManager pm, String printer) {
        return pm.taskQueues.jobsByKey.get(printer);
    }

    @Test
    public void orderTicketsGoToEachCategoryPrinterAndTheSlipToTheCheckBillPrinter() {
        saveSettings(1);
        PrintManager pm = new PrintManager(app);
        // submitOrder queues the kitchen tickets, and printItems the order slip for the check-bill
        // printer.
        pm.submitOrder(order, order.order.items);
        pm.printItems(order, order.order.items);

        // p1 gets c1's dish through the default printer, p2 only c2's dish, and p3 the slip.
        KitchenMenuTicket hot = (KitchenMenuTicket) queue(pm, "p1").poll();
        assertEquals("b1", hot.orderId);
        assertEquals("i1", hot.items.get(0).id);
        KitchenMenuTicket cold = (KitchenMenuTicket) queue(pm, "p2").poll();
        assertEquals(1, cold.items.size());
        assertEquals("i2", cold.items.get(0).id);
        assertEquals(PrintTask.TaskType.ORDER_SLIP, queue(pm, "p3").poll().getType());
    }

    @Test
    public void perDishStyleAfterRestartRequeuesOnlyUnprintedItems() {
        saveSettings(0);
        // The first manager's tickets are kept in the store; marking i1 printed afterwards stands
        // for a job finished before a restart.
        new PrintManager(app).submitOrder(order, order.order.items);
        store.markMenuPrinted("i1");

        // A fresh manager rebuilds its queues from the store: p1's only ticket was printed, so p1
        // has no queue at all, and p2 gets back exactly its one ticket.
        PrintManager restarted = new PrintManager(app);
        assertNull(queue(restarted, "p1"));
        ItemTicket ticket = (ItemTicket) queue(restarted, "p2").poll();
        assertEquals("i2", ticket.item.id);
        assertEquals(0, queue(restarted, "p2").size());
    }

    @Test
    public void networkCheckBillPrinterGetsAWorkerWithMenuPrintingOff() throws Exception {
        // One type-0 misc record with ID p9 and a JSON address block is imported on top of the
        // menu; its ID becomes the printer's queue key.
        importData("{\"MiscList\":[{\"ID\":\"p9\",\"DataJson\":\"{\\\"ip\\\":\\\"127.0.0.1\\\",\\\"port\\\":9}\",\"Type\":0,\"Version\":2,\"RestaurantID\":\"r1\"}]}");
        KitchenPrinterSettings s = new KitchenPrinterSettings(store);
        s.printMenu = false;
        s.printCheckBill = true;
        // Built from the stored record rather than printer(), so its type is not UNKNOWN and a
        // worker runs for it although menu printing is off.
        s.checkBillPrinter = new PrinterConfig(com.brinotro.diandian.model.Printer.fromRecord(store.loadMiscByType(0).get(0)));
        s.saveSettings();
        PrintManager pm = new PrintManager(app);
        pm.printItems(order, order.order.items);
        // Polls up to 30 times at 100 ms, about 3 s, for the worker to take the slip off the
        // queue.
        for (int i = 0; i < 30 && queue(pm, "p9").size() > 0; i++)
            Thread.sleep(100);
        // Workers are stopped before the assertion; an empty queue shows the worker took the job.
        pm.clearWorkers();
        assertEquals(0, queue(pm, "p9").size());
    }

    @Test
    public void pendingListShowsQueuedTicketsAndCancelDropsOne() {
        saveSettings(0);
        // The pending list screen reads app.printManager, so the manager is installed there before
        // the screen is built.
        app.printManager = new PrintManager(app);
        app.printManager.submitOrder(order, order.order.items);
        TaskToBePrintedListActivity screen = Robolectric.buildActivity(TaskToBePrintedListActivity.class).setup().get();
        ListView list = screen.getListView();
        // The list fills asynchronously: the main looper is advanced 100 ms at a time, up to 50
        // steps (5 s), until both per-dish tickets show.
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(2, list.getAdapter().getCount());
        // Both tasks are read before cancelling, since removing row 0 moves the second task to
        // position 0.
        PrintTask first = (PrintTask) list.getAdapter().getItem(0);
        PrintTask second = (PrintTask) list.getAdapter().getItem(1);
        // The second row's view is drawn now, while its task still sits at position 1.
        View secondRow = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.cancelled);
        assertEquals(1, list.getAdapter().getCount());
        // the row drawn before the list shrank still cancels its own ticket
        secondRow.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.cancelled);
        assertEquals(0, list.getAdapter().getCount());
    }
}
