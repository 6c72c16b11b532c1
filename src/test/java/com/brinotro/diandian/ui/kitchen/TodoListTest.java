/*
 * Tests the kitchen to-do list built from hand-written data. start() imports a restaurant with
 * categories c1 and c2 and three dishes, marks c2 in the kitchen category setting, parses an
 * orders file with bill b1 at A1 and bill b2 at A2, and opens KitchenActivity. The tests switch
 * merge modes and count the groups, and follow the setup screens shown when the kitchen_first_run
 * pref is not set. They also expand a merged row and check that items arriving in a later order
 * file reach the print queue. The activity is closed after each test.
 */
package com.brinotro.diandian.ui.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.setting.SettingsStore;
import com.brinotro.diandian.settings.MergeType;
import com.brinotro.diandian.ui.kitchen.printing.ItemTicket;
import com.brinotro.diandian.ui.kitchen.printing.PrintTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The kitchen to-do list over the open bills that the order sync stored. */
@RunWith(RobolectricTestRunner.class)
public class TodoListTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final LocalCacheStore store = app.dataStore;
    private ActivityController<KitchenActivity> screen;

    /**
     * Writes text to a file in the cache dir. A name ending in .zip gets the text as a single
     * data.json entry; any other name gets it as plain bytes.
     */
    private File write(String name, String text) throws IOException {
        File f = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        if (name.endsWith(".zip")) {
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("data.json"));
            zip.write(text.getBytes("UTF-8"));
            zip.close();
        } else {
            out.write(text.getBytes("UTF-8"));
            out.close();
        }
        return f;
    }

    /**
     * Written with single quotes that callers turn into double quotes. The Data order is itself a
     * JSON string, so its quotes are escaped: \\'order_no\\' ends up as \"order_no\" inside it.
     */
    private static String bill(String id, String table, String items) {
        return "{'_id':'" + id + "','RestaurantID':'r1','TableName':'" + table + "','Data':'{\\'order_no\\':\\'"
                + id + "\\',\\'waiter\\':\\'amy\\',\\'detail\\':[" + items + "]}','CreateTime':1000,'State':0,'Version':1}";
    }

    /**
     * One order item with price 10 and amount 1; the state is passed through unchanged.
     */
    private static String item(String id, String name, int state) {
        return "{\\'id\\':\\'" + id + "\\',\\'name\\':\\'" + name + "\\',\\'price\\':10,\\'amount\\':1,\\'state\\':" + state + "}";
    }

    private KitchenActivity kitchenWithBills() throws IOException {
        // The list tests set this pref; the first-run test calls start() alone and gets the setup
        // screens.
        store.savePref("kitchen_first_run", "true");
        return start();
    }

    private KitchenActivity start() throws IOException {
        store.importData(write("data.zip", ("{'Restaurant':{'ID':'r1','Name':'n','Info':'','Owner':'o','AuthPassword':'k',"
                + "'Version':1,'LastVersion':1,'Level':0},'MenuCategories':[{'ID':'c1','Caption':'热菜',"
                + "'RestaurantID':'r1','Version':1},{'ID':'c2','Caption':'酒水','RestaurantID':'r1','Version':1}],"
                + "'Menus':[{'ID':'m1','CategoryID':'c1','Caption':'鱼','Price':10,'Version':1,'State':0},"
                + "{'ID':'m2','CategoryID':'c1','Caption':'虾','Price':10,'Version':1,'State':0},"
                + "{'ID':'m3','CategoryID':'c2','Caption':'酒','Price':10,'Version':1,'State':0}],'LastVersion':1}")
                .replace('\'', '"')));
        // Written straight into the device_info preferences. c2 holds only the wine, which the
        // bills below then leave off this kitchen's list.
        store.context.getSharedPreferences("device_info", 0).edit()
                .putStringSet("kitchen_menu_category_setting", java.util.Collections.singleton("c2")).commit();
        // A1: fish, urgent shrimp, wine (not this kitchen's), fish already cooking; A2: fish
        store.parseOrderFile(write("orders.json", ("{'ResultCode':0,'OrderVersion':3,'Orders':["
                + bill("b1", "A1", item("i1", "鱼", 0) + "," + item("i2", "虾", 0x80000001) + ","
                + item("i3", "酒", 0) + "," + item("i4", "鱼", 2))
                + "," + bill("b2", "A2", item("i5", "鱼", 1)) + "]}").replace('\'', '"')));
        // MenuCache.instance is static, so it is cleared before each new screen.
        MenuCache.instance = null;
        screen = Robolectric.buildActivity(KitchenActivity.class).setup();
        return screen.get();
    }

    /** Ends the screen's push connection and sync timer so they don't run into later tests. */
    @After
    public void destroyTheKitchen() {
        if (screen != null)
            screen.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int groups(KitchenActivity kitchen, MergeType mode) {
        // Saves the merge mode, reloads the orders under it and returns the number of rows.
        new SettingsStore(kitchen).setKitchenMergeMode(mode);
        kitchen.reloadOrders();
        return kitchen.todoFragment.adapter.getCount();
    }

    private TodoListFragment.ItemGroup group(KitchenActivity kitchen, int position) {
        return (TodoListFragment.ItemGroup) kitchen.todoFragment.adapter.getItem(position);
    }

    @Test
    public void mergeModesGroupTheKitchensItemsWithUrgentFirst() throws IOException {
        KitchenActivity kitchen = kitchenWithBills();
        // Of the five items, the wine is dropped and the cooking fish (i4) goes to the doing list,
        // leaving 3: i1, i2 and i5.
        assertEquals(3, kitchen.orders.size());
        assertEquals(1, kitchen.doingList.size());

        assertEquals(3, groups(kitchen, MergeType.NONE));
        // Without merging, each item is its own row, and the urgent shrimp i2 comes first.
        assertEquals("i2", group(kitchen, 0).items.get(0).item.id);

        assertEquals(2, groups(kitchen, MergeType.MERGE_FOOD));
        assertEquals("i2", group(kitchen, 0).items.get(0).item.id);
        // Food merging gives 2 rows, shrimp then fish. The fish row totals 2.0 from i1 and i5 at
        // amount 1 each.
        assertEquals(2.0, group(kitchen, 1).total, 0);

        assertEquals(2, groups(kitchen, MergeType.MERGE_TABLE));
        // Table merging gives A1 (i1, i2) and A2 (i5).
        assertEquals("A1", group(kitchen, 0).items.get(0).bill.tableName);
        assertEquals(2, group(kitchen, 0).items.size());
    }

    @Test
    public void firstRunTakesTheCookThroughCategoriesThenPrinters() throws IOException {
        KitchenActivity kitchen = start();
        // Without the pref, start() opens the category setting screen for a result. Result code 1
        // moves on to the printer setting screen, and result 0 there finishes the kitchen.
        ShadowActivity.IntentForResult next = shadowOf(kitchen).getNextStartedActivityForResult();
        assertEquals(KitchenMenuCategorySettingActivity.class.getName(), next.intent.getComponent().getClassName());
        kitchen.onActivityResult(next.requestCode, 1, null);
        next = shadowOf(kitchen).getNextStartedActivityForResult();
        assertEquals(KitchenPrinterSettingActivity.class.getName(), next.intent.getComponent().getClassName());
        kitchen.onActivityResult(next.requestCode, 0, null);
        assertTrue(kitchen.isFinishing());
    }

    @Test
    public void mergedRowOpensAndCloses() throws IOException {
        KitchenActivity kitchen = kitchenWithBills();
        groups(kitchen, MergeType.MERGE_FOOD);
        ListView list = new ListView(kitchen);
        // Row 1 in food-merging mode is the fish group, which holds two items. Each click on the
        // row toggles its item list.
        View row = kitchen.todoFragment.adapter.getView(1, null, list);
        View items = row.findViewById(R.id.items_linear);
        assertEquals(View.GONE, items.getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, items.getVisibility());
        row.performClick();
        assertEquals(View.GONE, items.getVisibility());
    }

    @Test
    public void newItemsFromTheOrderSyncGoToTheKitchenPrintSpooler() throws IOException {
        // Saved before the kitchen starts: printing is on with default printer p1, whose queue is
        // looked up below by that key.
        KitchenPrinterSettings settings = new KitchenPrinterSettings(store);
        settings.printMenu = true;
        settings.printMenuStyle = 0;
        settings.defaultPrinter = new PrinterConfig("p1", "p1", 0);
        settings.defaultPrinter.type = Printer.PrinterType.UNKNOWN;
        settings.saveSettings();
        kitchenWithBills();
        // b2 again: fish was there, shrimp is new; wine is not this kitchen's
        store.parseOrderFile(write("more.json", ("{'ResultCode':0,'OrderVersion':4,'Orders':[" + bill("b2", "A2",
                item("i5", "鱼", 1) + "," + item("i6", "虾", 0) + "," + item("i7", "酒", 0)) + "]}").replace('\'', '"')));
        // Only i6 is queued, because i5 was already in b2 and i7 is wine. poll removes that
        // ticket, so the queue must then be empty.
        LinkedBlockingQueue<PrintTask> queue = app.printManager.taskQueues.jobsByKey.get("p1");
        assertEquals("i6", ((ItemTicket) queue.poll()).item.id);
        assertEquals(0, queue.size());
    }
}
