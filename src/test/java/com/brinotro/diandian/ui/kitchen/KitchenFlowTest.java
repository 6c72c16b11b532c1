/*
 * Tests the kitchen screen's complete, cancel and sold-out actions all the way through to the
 * server. Before each test, the app's own ApiClient registers an owner on StubServer and creates a
 * restaurant with one category and one dish. It downloads that data into the local store and
 * submits two local bills, at A1 and A2, each with one fish item; with food merging on, the two
 * items show as one to-do row. Each test clicks a row button and then polls with waitFor, which
 * idles the main looper so task results reach the screen. The After method drains AsyncTask's
 * serial executor before closing the screen and any bound service.
 */
package com.brinotro.diandian.ui.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.logic.P2PService;
import com.brinotro.diandian.logic.P2PServiceInterface;
import com.brinotro.diandian.logic.sync.OrderService;
import com.brinotro.diandian.setting.SettingsStore;
import com.brinotro.diandian.settings.MergeType;
import com.brinotro.stub.StubServer;
import com.brinotro.util.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The kitchen's complete, cancel and ready against the replacement server; one dish ordered at two tables. */
@RunWith(RobolectricTestRunner.class)
public class KitchenFlowTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final LocalCacheStore store = app.dataStore;
    private ActivityController<KitchenActivity> screen;
    private ServiceController<P2PService> service;
    private KitchenActivity kitchen;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * Downloads the whole restaurant data from version 0 into data.zip in the cache and imports
     * it. The test fails if either step fails.
     */
    private void download(ApiClient api, String restaurantId) throws Exception {
        File f = new File(app.getCacheDir(), "data.zip");
        assertEquals(200, api.downloadRestaurantData(restaurantId, 0, f));
        assertTrue(store.importData(f));
    }

    /**
     * A random MD5 gives every fish item its own id, so the two bills never share an item id.
     */
    private static CachedOrder.BillItem fish() {
        return new CachedOrder.BillItem(Md5Utils.md5(String.valueOf(Math.random())), "鱼", null, 10.0, 10.0, "份",
                false, false, 1.0, 0, 0, null, new ArrayList<CachedOrder.Garnish>());
    }

    @Before
    public void restaurantWithTwoOpenBills() throws Exception {
        StubServer.reset();
        ApiClient boss = app.downloader;
        // First asks the server for a 180 by 60 captcha; registerUser then passes
        // StubServer.lastCaptcha().
        List<NameValuePair> size = new ArrayList<NameValuePair>();
        size.add(new BasicNameValuePair("Width", "180"));
        size.add(new BasicNameValuePair("Height", "60"));
        boss.getRequest("https://api.restaurant.example/validateCode", size).getEntity().consumeContent();
        Employee owner = new Employee();
        owner.name = "boss";
        owner.cellPhone = "13800000000";
        boss.registerUser(owner, Md5Utils.md5("bosssecret"), StubServer.lastCaptcha());
        boss.login("boss", Md5Utils.md5("bosssecret"));
        Restaurant r = boss.addRestaurant("Noodles", "", "boss");
        boss.addMenuCategory("热菜", r.id);
        // The first download brings the new category into the store so addMenu can take its id;
        // the second download brings the dish itself.
        download(boss, r.id);
        boss.addMenu(store.getCategories().get(0).id, "鱼", "", 10.0, null, null, 0, null);
        download(boss, r.id);

        OrderService orders = new OrderService(store);
        orders.submitOrder("u1", "A1", "amy", null, 0, 0, null, Collections.singletonList(fish()));
        orders.submitOrder("u2", "A2", "amy", null, 0, 0, null, Collections.singletonList(fish()));
        store.savePref("kitchen_first_run", "true");
        // Food merging puts both fish items in one to-do row, which the first test counts.
        new SettingsStore(app).setKitchenMergeMode(MergeType.MERGE_FOOD);
        // MenuCache.instance is static and would otherwise carry over from an earlier test.
        MenuCache.instance = null;
        screen = Robolectric.buildActivity(KitchenActivity.class).setup();
        kitchen = screen.get();
    }

    /** Ends the screen's push connection and sync timer (and the service) so they don't run into later tests. */
    @After
    public void destroyWhatWasStarted() throws Exception {
        // The results of tasks still running (e.g. the sold-out page's) are delivered while the screen lives.
        CountDownLatch tasksDone = new CountDownLatch(1);
        // AsyncTask's serial executor runs tasks in order, so this countDown runs only after every
        // task queued before it. The idle that follows delivers their results while the screen is
        // still open.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        assertTrue(tasksDone.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        screen.close();
        // Only the cancel test binds the service.
        if (service != null)
            service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with 50 ms pauses, about 10 seconds in all, idling the main looper
     * each round so posted results arrive. The final assert fails the test if the condition never
     * held.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private View todoRow() {
        // Builds row 0 with a throwaway ListView as its parent.
        return kitchen.todoFragment.adapter.getView(0, null, new ListView(kitchen));
    }

    @Test
    public void completeSendsEachBillsItemUnderItsOwnBillThenReadyClearsTheDoingList() throws Exception {
        assertEquals(1, kitchen.todoFragment.adapter.getCount());
        // Complete on the merged row moves both items to the doing list (2 entries) and empties
        // the to-do orders.
        todoRow().findViewById(R.id.button1).performClick();
        waitFor(() -> kitchen.doingList.size() == 2 && kitchen.orders.isEmpty());

        View doingRow = kitchen.doingFragment.adapter.getView(0, null, new ListView(kitchen));
        // Ready on doing row 0 removes one entry. The ternary picks the other table, whose bill
        // item must then carry state code 3.
        doingRow.findViewById(R.id.button1).performClick();
        waitFor(() -> kitchen.doingList.size() == 1);
        assertEquals(3, store.getOpenBillsByTable(kitchen.doingList.get(0).bill.tableName.equals("A1") ? "A2" : "A1")
                .get(0).order.items.get(0).getStateCode().intValue());
    }

    @Test
    public void cancelMarksTheDishSoldOutSetsState5AndSendsTheNotice() throws Exception {
        service = Robolectric.buildService(P2PService.class).create();
        // The service's binder is installed as app.p2pService, which the cancel's notices go
        // through.
        app.p2pService = P2PServiceInterface.Stub.asInterface(service.get().onBind(null));
        todoRow().findViewById(R.id.button2).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel asks for confirmation, and only its positive button carries the cancel out.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The cancel clears the to-do list, flags the dish with 1 in the menu cache and gives the
        // items of both bills state code 5.
        waitFor(() -> kitchen.orders.isEmpty() && MenuCache.instance.getMenuByName("鱼").hasFlag(1));
        assertEquals(5, store.getOpenBillsByTable("A1").get(0).order.items.get(0).getStateCode().intValue());
        assertEquals(5, store.getOpenBillsByTable("A2").get(0).order.items.get(0).getStateCode().intValue());
        waitFor(() -> {
            // Counts push events naming CLIENT_CUSTOM and the dish; 2 are expected, as many as
            // there are bills.
            int notices = 0;
            for (String event : StubServer.pushLog()) {
                notices += event.contains("CLIENT_CUSTOM") && event.contains("鱼") ? 1 : 0;
            }
            return notices == 2;
        });
    }

    @Test
    public void soldOutPageFindsTheDishByKeypadMarksItAndRecoversIt() throws Exception {
        KitchenManagementFragment page = kitchen.managementFragment;
        // Keying '9' narrows the page to one dish, the only one on the menu.
        page.onKeyPressed('9');
        assertEquals(1, page.adapter.getCount());
        String id = ((Dish) page.adapter.getItem(0)).id;
        page.adapter.getView(0, null, new ListView(kitchen)).findViewById(R.id.btn_out_of_stock).performClick();
        // Out of stock makes the dish unavailable in the cache and flags the listed item with 1;
        // recover then makes it available again.
        waitFor(() -> !MenuCache.instance.isAvailable(id, null) && ((Dish) page.adapter.getItem(0)).hasFlag(1));
        page.adapter.getView(0, null, new ListView(kitchen)).findViewById(R.id.btn_recover).performClick();
        waitFor(() -> MenuCache.instance.isAvailable(id, null));
    }
}
