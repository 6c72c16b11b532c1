/*
 * Drives the waiter and cashier screens end to end in Robolectric against StubServer through the
 * WaiterWorld helpers: open builds a screen's controller, idle runs pending work, waitFor polls a
 * condition and closeAll runs after every test. Screens are chained by hand: the intent one
 * activity started is taken from its shadow, the target is opened with it, and its result is fed
 * back with receiveResult under the same request intent. order, pick, tableIntent and
 * choosePrinter wrap the common steps, and each test then checks bills, settings or notices in
 * w.store or the app.
 */
package com.brinotro.diandian.ui.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.speech.tts.TextToSpeech;
import android.view.SubMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.MenuInstall;
import com.brinotro.diandian.NotificationListActivity;
import com.brinotro.diandian.R;
import com.brinotro.diandian.SettingsActivity;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.DiningTable;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.logic.P2PService;
import com.brinotro.diandian.logic.P2PServiceInterface;
import com.brinotro.diandian.logic.sync.OrderService;
import com.brinotro.diandian.setting.SettingsStore;
import com.brinotro.diandian.ui.AskPrintDialog;
import com.brinotro.diandian.ui.InnerWebActivity;
import com.brinotro.diandian.ui.ShareCode;
import com.brinotro.diandian.widget.NumberView;
import com.brinotro.util.Md5Utils;
import com.brinotro.util.SoundPlayer;

import com.brinotro.stub.StubServer;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The waiter's and cashier's jobs against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class WaiterTest {

    @After
    public void closeScreens() {
        // Runs after every test, failed ones included, as the counterpart of the WaiterWorld.open
        // calls each test makes.
        WaiterWorld.closeAll();
    }

    /** Orders the dishes by caption in the menu screen and submits; returns the menu's result. */
    private static Intent order(Intent menuIntent, String... captions) {
        // Builds the menu from the caller's intent, so the same helper takes new orders (a table
        // extra) and additions to a bill (an UnpaidBill extra).
        WaiterMenuActivity menu = WaiterWorld.open(WaiterMenuActivity.class, menuIntent).setup().get();
        ListView dishes = (ListView) menu.findViewById(R.id.menu_list_view);
        // A caption repeated in the arguments is clicked again, which raises that line's amount
        // instead of adding a line: two 宫保鸡丁 give one line of amount 2.
        for (String caption : captions) {
            pick(dishes, caption);
        }
        menu.findViewById(R.id.btn_submit).performClick();
        // Submission completes only after idling; the menu must then be finishing with RESULT_OK,
        // and its result carries BillID and an Items array with one entry per line.
        WaiterWorld.idle();
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        return shadowOf(menu).getResultIntent();
    }

    private static void pick(ListView dishes, String caption) {
        // Every row is scanned and each one whose Dish caption matches is clicked, with a null
        // view and the position as id; an unknown caption clicks nothing.
        for (int i = 0; i < dishes.getAdapter().getCount(); i++) {
            if (caption.equals(((Dish) dishes.getAdapter().getItem(i)).caption))
                dishes.performItemClick(null, i, i);
        }
    }

    /** Picks the network printer in the AskPrintDialog the screen opened, ticks its box and hands the result back. */
    private static void choosePrinter(Activity screen) {
        Intent ask = shadowOf(screen).getNextStartedActivity();
        AskPrintDialog dialog = WaiterWorld.open(AskPrintDialog.class, ask).setup().get();
        ((ListView) dialog.findViewById(R.id.listview)).getChildAt(1).performClick();
        ((CheckBox) dialog.findViewById(R.id.my_check_box)).setChecked(true);
        // Row 1 is clicked and the box ticked before confirm, so the dialog finishes with both
        // choices; callers then expect auto print or the TWO action to be saved.
        dialog.findViewById(R.id.confirm).performClick();
        // The dialog's code and intent go back under the request intent the screen started, as
        // Android would deliver them.
        shadowOf(screen).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    private static Intent tableIntent(WaiterWorld w, String table) {
        // The extra key is spelled Dinningtable, as the screens read it; the table is looked up in
        // w.store by name.
        return new Intent().putExtra("Dinningtable", w.store.getTable(table));
    }

    @Test
    public void homeGridAndTakingAnOrder() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        WaiterMainActivity main = WaiterWorld.open(WaiterMainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gvOrderTable);
        // 序号下单, 叫号, 外卖, 打包, A1, A2
        assertEquals(6, grid.getAdapter().getCount());

        // 序号下单 needs a paid level; the restaurant is unpaid
        grid.performItemClick(null, 0, 0);
        // The paid-only entry shows an alert and starts no screen.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Position 4 is A1 in the order listed above.
        grid.performItemClick(null, 4, 4);
        Intent billsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals("A1", ((DiningTable) billsIntent.getSerializableExtra("Dinningtable")).name);
        // no open bill: the menu opens at once
        WaiterUnpaidBillsActivity bills = WaiterWorld.open(WaiterUnpaidBillsActivity.class, billsIntent)
                .setup().get();
        // With no open bill the bills screen starts the menu during setup, so the intent is
        // already waiting.
        Intent menuIntent = shadowOf(bills).getNextStartedActivity();
        assertEquals(WaiterMenuActivity.class.getName(), menuIntent.getComponent().getClassName());

        WaiterMenuActivity empty = WaiterWorld.open(WaiterMenuActivity.class, menuIntent).setup().get();
        // An empty cart is refused with a toast; a fresh menu screen takes the real order below.
        empty.findViewById(R.id.btn_submit).performClick();
        assertEquals("请先点菜", ShadowToast.getTextOfLatestToast());

        // Two 宫保鸡丁 and one 米饭 make two lines, the first with amount 2.
        Intent result = order(menuIntent, "宫保鸡丁", "宫保鸡丁", "米饭");
        CachedOrder bill = w.store.getOpenBill(result.getStringExtra("BillID"));
        assertEquals("A1", bill.tableName);
        assertEquals(2, result.getStringArrayExtra("Items").length);
        assertEquals(2, bill.order.items.size());
        assertEquals(2.0, bill.order.items.get(0).amount, 0);

        // Handing the menu's result to the bills screen shows the first-submit hint and one tab
        // for the single open bill.
        shadowOf(bills).receiveResult(menuIntent, Activity.RESULT_OK, result);
        assertEquals(bills.getString(R.string.waiter_hint_first_submit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, ((LinearLayout) bills.findViewById(R.id.tabs_content)).getChildCount());
        WaiterWorld.idle();
        UnpaidBillsFragment page = (UnpaidBillsFragment) bills.getSupportFragmentManager().getFragments().get(0);
        // 42 is 2 × 20 for 宫保鸡丁 plus 2 for 米饭, consistent with the 22 due for one of each in the
        // checkout tests.
        assertEquals("¥42.0", ((TextView) page.getView().findViewById(R.id.total)).getText().toString());
        // onDataChanged is called by hand to refresh the grid; A1's pair then carries 1 as its
        // second value.
        main.onDataChanged();
        WaiterWorld.idle();
        assertEquals(1, (int) ((android.util.Pair<DiningTable, Integer>) grid.getAdapter().getItem(4)).second);
    }

    @Test
    public void addingDishesAndSwitchingTable() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        Intent menuIntent = new Intent(tableIntent(w, "A1"));
        String billId = order(menuIntent, "宫保鸡丁").getStringExtra("BillID");

        WaiterUnpaidBillsActivity bills = WaiterWorld.open(WaiterUnpaidBillsActivity.class,
                tableIntent(w, "A1")).setup().get();
        assertEquals(1, ((LinearLayout) bills.findViewById(R.id.tabs_content)).getChildCount());
        // Add foods starts the menu with the open bill as UnpaidBill; ordering through it returns
        // the same BillID and appends a line, giving two.
        bills.findViewById(R.id.btn_add_foods).performClick();
        Intent addIntent = shadowOf(bills).getNextStartedActivity();
        assertEquals(billId, ((CachedOrder) addIntent.getSerializableExtra("UnpaidBill")).id);
        Intent added = order(addIntent, "米饭");
        assertEquals(billId, added.getStringExtra("BillID"));
        assertEquals(2, w.store.getOpenBill(billId).order.items.size());

        // Option id 4 starts WaiterSwitchTableActivity, whose row 1 is A2.
        bills.onOptionsItemSelected(new RoboMenuItem(4));
        Intent pick = shadowOf(bills).getNextStartedActivity();
        WaiterSwitchTableActivity switcher = WaiterWorld.open(WaiterSwitchTableActivity.class, pick).setup().get();
        ListView tables = switcher.getListView();
        tables.performItemClick(null, 1, 1);
        Intent picked = shadowOf(switcher).getResultIntent();
        assertEquals("A2", ((DiningTable) picked.getSerializableExtra("Dinningtable")).name);
        // After the switch result the bill is found under A2 and none remains under A1.
        shadowOf(bills).receiveResult(pick, Activity.RESULT_OK, picked);
        WaiterWorld.idle();
        assertEquals("已更换餐桌", ShadowToast.getTextOfLatestToast());
        assertEquals(1, w.store.getOpenBillsByTable("A2").size());
        assertEquals(0, w.store.getOpenBillsByTable("A1").size());
    }

    @Test
    public void cashierChecksOut() throws Exception {
        WaiterWorld w = new WaiterWorld(3);
        String billId = order(tableIntent(w, "A1"), "宫保鸡丁", "米饭").getStringExtra("BillID");
        // Saved so checkout finishes without the printer question;
        // checkoutPrintStepFollowsTheSavedAction skips this and is asked.
        new SettingsStore(w.store.context).setCheckoutPrintBillAction(SettingsStore.CheckoutPrintBillAction.THREE);

        WaiterCheckOutActivity checkout = WaiterWorld.open(WaiterCheckOutActivity.class,
                new Intent().putExtra("billID", billId)).setup().get();
        // Due is 22: one 宫保鸡丁 at 20 and one 米饭 at 2.
        assertEquals("22", ((TextView) checkout.findViewById(R.id.txt_accounts)).getText().toString());
        EditText paid = (EditText) checkout.findViewById(R.id.edt_paid);
        // An empty payment is rejected first, then 10, which is below the 22 due; each error lands
        // on the paid field.
        paid.setText("");
        checkout.findViewById(R.id.btn_check_out).performClick();
        assertEquals("请填写支付金额", paid.getError().toString());
        paid.setText("10");
        checkout.findViewById(R.id.btn_check_out).performClick();
        assertEquals("支付金额不能小于实收金额", paid.getError().toString());

        // 50 is accepted: the bill leaves the open set and its closed receipt totals 22, the
        // amount due, not the 50 handed over.
        paid.setText("50");
        checkout.findViewById(R.id.btn_check_out).performClick();
        WaiterWorld.idle();
        assertEquals("结账成功", ShadowToast.getTextOfLatestToast());
        assertNull(w.store.getOpenBill(billId));
        assertEquals(22.0, w.store.getClosedBill(billId).receipt.total, 0.001);
    }

    @Test
    public void expeditingAnItem() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        String billId = order(tableIntent(w, "A1"), "宫保鸡丁").getStringExtra("BillID");
        WaiterUnpaidBillsActivity bills = WaiterWorld.open(WaiterUnpaidBillsActivity.class,
                tableIntent(w, "A1")).setup().get();
        WaiterWorld.idle();
        UnpaidBillsFragment page = (UnpaidBillsFragment) bills.getSupportFragmentManager().getFragments().get(0);

        page.onItemLongClick(page.getListView(), null, 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0); // 加急
        WaiterWorld.idle();
        assertEquals(bills.getString(R.string.hint_urgent_succeed), ShadowToast.getTextOfLatestToast());
        // The flag is read from a bill reloaded from the store, so the change was saved and not
        // only shown.
        assertTrue(w.store.getOpenBill(billId).order.items.get(0).hasFlag(0x80000000));
    }

    @Test
    public void otherPaymentChannelLowersWhatIsDue() throws Exception {
        WaiterWorld w = new WaiterWorld(3);
        String billId = order(tableIntent(w, "A1"), "宫保鸡丁", "米饭").getStringExtra("BillID");
        WaiterCheckOutActivity checkout = WaiterWorld.open(WaiterCheckOutActivity.class,
                new Intent().putExtra("billID", billId)).setup().get();
        checkout.findViewById(R.id.btn_other_pay).performClick();
        // The channel screen is started with the 22 due as accounts.
        Intent ask = shadowOf(checkout).getNextStartedActivity();
        assertEquals(22.0, ask.getDoubleExtra("accounts", 0), 0);

        WaiterOtherPayChannelActivity pay = WaiterWorld.open(WaiterOtherPayChannelActivity.class, ask)
                .setup().get();
        ListView channels = (ListView) pay.findViewById(R.id.list_view);
        assertEquals("银行卡", channels.getAdapter().getItem(1));
        // Row 1, 银行卡, is checked; an amount above the due is rejected, while 10 is accepted and
        // returned with the channel name.
        channels.setItemChecked(1, true);
        EditText amount = (EditText) pay.findViewById(R.id.edt_amount);
        amount.setText("30");
        pay.findViewById(R.id.btn_confirm).performClick();
        assertEquals("支付金额不能大于应收金额", amount.getError().toString());
        amount.setText("10");
        pay.findViewById(R.id.btn_confirm).performClick();
        Intent paid = shadowOf(pay).getResultIntent();
        assertEquals("银行卡", paid.getStringExtra("channelName"));

        shadowOf(checkout).receiveResult(ask, Activity.RESULT_OK, paid);
        // Back on checkout the paid field drops to the rest: 22 − 10 = 12.
        assertEquals("12", ((EditText) checkout.findViewById(R.id.edt_paid)).getText().toString());
    }

    @Test
    public void callingANumber() throws Exception {
        new WaiterWorld(1);
        WaiterJiaoHaoActivity call = WaiterWorld.open(WaiterJiaoHaoActivity.class).setup().get();
        EditText number = (EditText) call.findViewById(R.id.edt_number);
        // Submitting with no number sets the field error before the speech engine is ready.
        call.findViewById(R.id.btn_submit).performClick();
        assertEquals("请先输入编号", number.getError().toString());
        // the speech engine reports that it is ready
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Success is reported by hand through the listener the screen registered, before any
        // number is submitted.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        number.setText("12");
        call.findViewById(R.id.btn_submit).performClick();
        // The digits are spoken one by one: 12 becomes 1 2 inside the call sentence.
        assertEquals("请1 2 号就餐", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void serviceNotificationIsListed() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        WaiterMainActivity main = WaiterWorld.open(WaiterMainActivity.class).setup().get();
        // The broadcast carries Type, TableName and Message; after idling, its message is first in
        // the app's notifications list.
        main.sendBroadcast(new Intent("com.brinotro.diandian.notification").putExtra("Type", 0)
                .putExtra("TableName", "A1").putExtra("Message", "宫保鸡丁 制作完成"));
        WaiterWorld.idle();
        assertEquals("宫保鸡丁 制作完成", ((MyApp) main.getApplication()).notifications.get(0).message);

        NotificationListActivity list = WaiterWorld.open(NotificationListActivity.class).setup().get();
        // The list screen reports itself active while open and shows that one notice.
        assertTrue(NotificationListActivity.isActive());
        assertEquals(1, list.getListAdapter().getCount());
    }

    @Test
    public void weChatOrderBecomesABill() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        String dish = null;
        // The 米饭 id is found by caption, because the client order names dishes by MenuID.
        for (Dish m : w.store.getAllMenus()) {
            if (m.caption.equals("米饭"))
                dish = m.id;
        }
        // StubServer records a customer order of 2 米饭 at A1 for this restaurant.
        StubServer.placeClientOrder(w.restaurant.id, 0, "A1", "[{\"MenuID\":\"" + dish + "\",\"Count\":2}]");
        WeiXinClientOrdersActivity list = WaiterWorld.open(WeiXinClientOrdersActivity.class).setup().get();
        WaiterWorld.idle();
        // The restaurant tab's unread count shows the new order.
        assertEquals("1", ((TextView) list.findViewById(R.id.tv_unread_restaurant_number)).getText().toString());
        // Switching to take-out and back leaves the take-out tab in its normal colour.
        list.findViewById(R.id.rl_tab_take_out).performClick();
        list.findViewById(R.id.rl_tab_restaurant).performClick();
        WaiterWorld.idle();
        assertEquals(list.normalColor, list.takeOutTab.getCurrentTextColor());
        ClientOrderListFragment page = (ClientOrderListFragment) list.getSupportFragmentManager().getFragments().get(0);
        ((ListView) page.getView().findViewById(R.id.client_order_list)).performItemClick(null, 0, 0);
        // Clicking the first order row starts the detail screen.
        Intent info = shadowOf(list).getNextStartedActivity();

        WeiXinOrderInfoActivity detail = WaiterWorld.open(WeiXinOrderInfoActivity.class, info).setup().get();
        // placed at the table with no contact: no number to call
        assertEquals("---", ((TextView) detail.findViewById(R.id.custom_phone)).getText().toString());
        // Confirm starts the submit screen; submitting there writes an open A1 bill whose first
        // line has amount 2.
        detail.findViewById(R.id.btn_confirm).performClick();
        Intent submitIntent = shadowOf(detail).getNextStartedActivity();
        WeiXinClientOrderSubmitActivity submit = WaiterWorld.open(WeiXinClientOrderSubmitActivity.class,
                submitIntent).setup().get();
        submit.findViewById(R.id.btn_submit).performClick();
        WaiterWorld.idle();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isFinishing());
        CachedOrder bill = w.store.getOpenBillsByTable("A1").get(0);
        assertEquals(2.0, bill.order.items.get(0).amount, 0);
    }

    @Test
    public void pushedSetMealSearchAndTakeOutContact() throws Exception {
        final WaiterWorld w = new WaiterWorld(1);
        // Waits for the push connection before adding the set meal, so the update reaches this
        // device by push.
        WaiterWorld.waitForPush(WaiterWorld.open(WaiterMainActivity.class).setup().get());
        // The owner adds a set meal as misc type 5: price 18 against 22 for its two dishes, 宫保鸡丁
        // at 20 and 米饭 at 2.
        w.owner.addMisc(null, "{\"name\":\"午市套餐\",\"price\":18,\"original_price\":22,\"items\":["
                + "{\"type\":0,\"amount\":1,\"menu_id\":\"" + w.menuId("宫保鸡丁") + "\"},"
                + "{\"type\":0,\"amount\":1,\"menu_id\":\"" + w.menuId("米饭") + "\"}]}", 5, w.restaurant.id, null);
        // RESTAURANT_DATA_UPDATE brings the new record
        assertTrue(WaiterWorld.waitFor(() -> w.store.loadMiscByType(5).size() == 1));

        // A table with no id named 外卖 is passed, which later brings the contact dialog on submit.
        Intent takeOut = new Intent().putExtra("Dinningtable", new DiningTable(null, w.restaurant.id, "外卖", 0, 0, null));
        WaiterMenuActivity menu = WaiterWorld.open(WaiterMenuActivity.class, takeOut).setup().get();
        ListView rows = (ListView) menu.findViewById(R.id.menu_list_view);
        // Keypad digits filter the rows by the captions' initials; clear resets the filter before
        // the second search.
        menu.onKeyPressed('6');
        menu.onKeyPressed('3'); // "mf": 米饭
        assertEquals(1, rows.getAdapter().getCount());
        menu.onActionPressed(R.id.clear);
        menu.onKeyPressed('9');
        menu.onKeyPressed('7'); // "ws": 午市套餐
        assertEquals(1, rows.getAdapter().getCount());
        // Picking the set opens the set chooser; OK with its defaults returns one set, and the
        // cart count reads 1.
        rows.performItemClick(null, 0, 0);
        Intent choose = shadowOf(menu).getNextStartedActivity();
        WaiterChooseSetmeal chooser = WaiterWorld.open(WaiterChooseSetmeal.class, choose).setup().get();
        chooser.findViewById(R.id.btn_ok).performClick();
        shadowOf(menu).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("1", ((TextView) menu.findViewById(R.id.txt_count)).getText().toString());

        // Submitting asks for a contact; the dialog's three EditTexts are name, phone and address
        // in that order.
        menu.findViewById(R.id.btn_submit).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(contact).getView();
        ((EditText) fields.getChildAt(0)).setText("王先生");
        ((EditText) fields.getChildAt(1)).setText("13900000000");
        ((EditText) fields.getChildAt(2)).setText("长安街1号");
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        CachedOrder bill = w.store.getOpenBill(shadowOf(menu).getResultIntent().getStringExtra("BillID"));
        assertEquals("外卖", bill.tableName);
        assertEquals("13900000000", bill.order.phone);
        // The set becomes two bill lines, the first remark naming take-out and the set.
        assertEquals(2, bill.order.items.size());
        assertEquals("外卖，午市套餐", bill.order.items.get(0).remark);
        // 18 split over 20 + 2 by the set's ratio
        assertEquals(18.0, bill.order.items.get(0).price + bill.order.items.get(1).price, 0.01);
    }

    @Test
    public void cancellingItemsAndTheWaitersLimit() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        String billId = order(tableIntent(w, "A1"), "宫保鸡丁", "米饭").getStringExtra("BillID");
        CachedOrder.BillItem chicken = w.store.getOpenBill(billId).order.items.get(0);
        // the kitchen starts cooking the chicken
        new OrderService(w.store).setItemsState(billId,
                java.util.Collections.singletonList(android.util.Pair.create(chicken.id, 2)));
        WaiterUnpaidBillsActivity bills = WaiterWorld.open(WaiterUnpaidBillsActivity.class,
                tableIntent(w, "A1")).setup().get();
        WaiterWorld.idle();
        UnpaidBillsFragment page = (UnpaidBillsFragment) bills.getSupportFragmentManager().getFragments().get(0);

        page.onItemLongClick(page.getListView(), null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 退菜
        assertEquals(bills.getString(R.string.hint_cancel_menu_error), ShadowToast.getTextOfLatestToast());

        page.onItemLongClick(page.getListView(), null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 撤销
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText amount = (EditText) shadowOf(ask).getView().findViewById(R.id.edt_returnAmount);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        assertEquals("请填写撤销数量", amount.getError().toString());
        // A lone dot is not a number and gets the same error; the old error is cleared first so
        // the assertion sees one set by this press.
        amount.setText(".");
        amount.setError(null);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        assertEquals("请填写撤销数量", amount.getError().toString());
        // 2 exceeds the one bowl ordered; 1 is accepted and the line's state code becomes 5.
        amount.setText("2");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        assertEquals("撤销数量不能大于1碗", amount.getError().toString());
        amount.setText("1");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        assertEquals(bills.getString(R.string.hint_cancel_menu_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(5, (int) w.store.getOpenBill(billId).order.items.get(1).getStateCode());
    }

    @Test
    public void paidBillsReportAndAClosedBillRefusesDishes() throws Exception {
        WaiterWorld w = new WaiterWorld(3);
        Intent menuIntent = tableIntent(w, "A1");
        String billId = order(menuIntent, "宫保鸡丁", "米饭").getStringExtra("BillID");
        // A copy of the open bill is kept so a menu can still be opened for it after checkout
        // closes it.
        CachedOrder open = w.store.getOpenBill(billId);
        new SettingsStore(w.store.context).setCheckoutPrintBillAction(SettingsStore.CheckoutPrintBillAction.THREE);
        WaiterCheckOutActivity checkout = WaiterWorld.open(WaiterCheckOutActivity.class,
                new Intent().putExtra("billID", billId)).setup().get();
        // Checkout is pressed without touching the paid field; the report below shows it went
        // through.
        checkout.findViewById(R.id.btn_check_out).performClick();
        WaiterWorld.idle();

        // dishes for the bill that was just closed: the server's message is shown
        WaiterMenuActivity late = WaiterWorld.open(WaiterMenuActivity.class,
                new Intent(menuIntent).putExtra("UnpaidBill", open).putExtra("billName", "账单1")).setup().get();
        ((ListView) late.findViewById(R.id.menu_list_view)).performItemClick(null, 0, 0);
        // The server rejects dishes for the closed bill; its message is toasted and the menu stays
        // open.
        late.findViewById(R.id.btn_submit).performClick();
        WaiterWorld.idle();
        assertEquals("订单已结账", ShadowToast.getTextOfLatestToast());
        assertTrue(!late.isFinishing());

        PaidBillListActivity report = WaiterWorld.open(PaidBillListActivity.class).setup().get();
        // Today's volume is 22, and one row sits in the list besides its headers.
        assertEquals("¥22.0", ((TextView) report.findViewById(R.id.txt_today_business_volume)).getText().toString());
        ListView list = (ListView) report.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // a range that ends yesterday leaves today's bill out
        String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                .format(new java.util.Date(System.currentTimeMillis() - 86400000L));
        report.onDatesSelected(yesterday, yesterday);
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void checkoutByCardAndCashShowsEveryChannel() throws Exception {
        WaiterWorld w = new WaiterWorld(3);
        // A 烤鸭 at 96 is added to the first category; logging in as cara downloads it before
        // ordering.
        w.owner.addMenu(w.store.getCategories().get(0).id, "烤鸭", null, 96.0, null, null, null, null);
        w.login("cara");
        String billId = order(tableIntent(w, "A1"), "烤鸭").getStringExtra("BillID");
        new SettingsStore(w.store.context).setCheckoutPrintBillAction(SettingsStore.CheckoutPrintBillAction.THREE);
        // Auto rounding is on before the screen opens: after the 30 card payment the 66 left is
        // shown as 60.
        w.store.savePref("checkout_setting", "{\"AutoMoling\":true,\"MolingUnit\":1,\"MolingMode\":0}");
        WaiterCheckOutActivity checkout = WaiterWorld.open(WaiterCheckOutActivity.class,
                new Intent().putExtra("billID", billId)).setup().get();
        checkout.findViewById(R.id.btn_other_pay).performClick();
        Intent ask = shadowOf(checkout).getNextStartedActivity();
        // The channel screen is skipped and its result built by hand.
        shadowOf(checkout).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putExtra("channelName", "银行卡").putExtra("amount", 30.0));
        assertEquals("60", ((EditText) checkout.findViewById(R.id.edt_paid)).getText().toString());
        checkout.findViewById(R.id.btn_check_out).performClick();
        WaiterWorld.idle();

        PaidBillListActivity report = WaiterWorld.open(PaidBillListActivity.class).setup().get();
        // Volume is 90 = 30 card + 60 cash, and the 6 rounded off is the discount: 96 − 90.
        assertEquals("¥90.0", ((TextView) report.findViewById(R.id.txt_today_business_volume)).getText().toString());
        assertEquals("优惠金额：¥6.0", ((TextView) report.findViewById(R.id.txt_discount_money)).getText().toString());
        LinearLayout channels = (LinearLayout) report.findViewById(R.id.layout_paid_detail);
        // Channel lines are gathered into a set, so their order does not matter.
        java.util.Set<String> lines = new java.util.HashSet<String>();
        for (int i = 0; i < channels.getChildCount(); i++)
            lines.add(((TextView) channels.getChildAt(i)).getText().toString());
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("银行卡：¥30.0", "现金：¥60.0")), lines);
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(new java.util.Date());
        // The owner's sales report for the whole of today sums to the same 90.
        assertEquals(90.0, w.owner.queryFoodSalesReport(w.restaurant.id, today + " 00:00:00", today + " 23:59:59")
                .getDouble("Total"), 0.001);
    }

    @Test
    public void tableQrCodeAndBackTwice() throws Exception {
        new WaiterWorld(1);
        WaiterMainActivity main = WaiterWorld.open(WaiterMainActivity.class).setup().get();
        main.findViewById(R.id.img_btn_rq_code).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        // Scan result qr-a2 resolves to table A2 and starts its bills screen; an unknown code gets
        // a toast instead.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "qr-a2"));
        Intent bills = shadowOf(main).getNextStartedActivity();
        assertEquals("A2", ((DiningTable) bills.getSerializableExtra("Dinningtable")).name);
        main.findViewById(R.id.img_btn_rq_code).performClick();
        scan = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "nothing"));
        assertEquals("没找到对应的餐桌", ShadowToast.getTextOfLatestToast());

        // The first back press leaves the home screen open; the second finishes it.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(!main.isFinishing());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void weChatOrderPushOpensTheNotice() throws Exception {
        final WaiterWorld w = new WaiterWorld(1);
        final WaiterMainActivity main = WaiterWorld.open(WaiterMainActivity.class).setup().get();
        WaiterWorld.waitForPush(main);
        // A client order with an empty table is placed after the push is up; the started intent is
        // kept in a one-element array because the lambda cannot assign a local.
        StubServer.placeClientOrder(w.restaurant.id, 1, "", "[{\"MenuID\":\"" + w.menuId("米饭") + "\",\"Count\":1}]");
        final Intent[] started = new Intent[1];
        assertTrue(WaiterWorld.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(WaiterOrderNotificationActivity.class.getName(), started[0].getComponent().getClassName());

        // The notification ringtone is registered with ShadowMediaPlayer so the sound player can
        // load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Two notices are opened from the same intent; closing the older one leaves SoundPlayer's
        // player set.
        ActivityController<WaiterOrderNotificationActivity> older = WaiterWorld.open(WaiterOrderNotificationActivity.class,
                started[0]).setup();
        WaiterOrderNotificationActivity notice = WaiterWorld.open(WaiterOrderNotificationActivity.class,
                started[0]).setup().get();
        older.close(); // the newer notice keeps the sound
        assertNotNull(ReflectionHelpers.getField(SoundPlayer.instance, "player"));
        // Clicking the notice text starts the client order list and finishes the notice.
        notice.findViewById(R.id.tv_notification_content).performClick();
        assertEquals(WeiXinClientOrdersActivity.class.getName(),
                shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notice.isFinishing());
    }

    @Test
    public void remarkAndGarnishInTheCart() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        // The type-4 record holds one optional 加蛋 garnish at 3 per 份, saved against 米饭's category.
        w.owner.addMisc(null, "{\"isRequired\":false,\"garnishs\":[{\"name\":\"加蛋\",\"price\":3,\"unit\":\"份\"}]}",
                4, w.restaurant.id, w.store.getMenu(w.menuId("米饭")).categoryId); // per category, as the admin saves it
        w.login("amy"); // the next download brings the garnish group
        WaiterMenuActivity menu = WaiterWorld.open(WaiterMenuActivity.class, tableIntent(w, "A1")).setup().get();
        ListView rows = (ListView) menu.findViewById(R.id.menu_list_view);
        // 米饭 may sort first or second, so its row is found from row 0's caption.
        int rice = ((Dish) rows.getAdapter().getItem(0)).caption.equals("米饭") ? 0 : 1;
        // The long-click listener is invoked directly to open the remark dialog for 米饭.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, rice, rice);
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(remark).getView().findViewById(R.id.edt_remark)).setText("少盐");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        // one remark dialog shown for a second line starts from that line's empty remark
        RemarkDialog twice = new RemarkDialog(menu);
        OrderCart.DishOrderItem salted = new OrderCart.DishOrderItem(w.store.getMenu(w.menuId("米饭")), 1);
        salted.setRemark("少盐");
        twice.show(salted, null);
        twice.show(new OrderCart.DishOrderItem(w.store.getMenu(w.menuId("米饭")), 1), null);
        assertEquals("", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
                .findViewById(R.id.edt_remark)).getText().toString());

        menu.findViewById(R.id.btn_cart).performClick();
        ListView lines = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Cart row 0 opens a menu whose item 1 edits garnishes.
        lines.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 编辑配菜
        AlertDialog garnish = ShadowAlertDialog.getLatestAlertDialog();
        ListView garnishes = (ListView) shadowOf(garnish).getView().findViewById(R.id.listview_garnish);
        // Each getView gets the previous row back so it is rebound with the current count: a click
        // adds one, decrease returns to none, shown as an empty amount.
        View row = garnishes.getAdapter().getView(0, null, garnishes);
        row.performClick(); // one 加蛋
        row = garnishes.getAdapter().getView(0, row, garnishes);
        row.findViewById(R.id.btn_decrease).performClick(); // none
        row = garnishes.getAdapter().getView(0, row, garnishes);
        assertEquals("", ((TextView) row.findViewById(R.id.txt_amount)).getText().toString());
        row.performClick(); // one 加蛋
        garnish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        // 5.0 is 米饭 at 2 plus one 加蛋 at 3.
        assertEquals("合计：￥5.0", ((TextView) menu.findViewById(R.id.total)).getText().toString());

        menu.findViewById(R.id.btn_submit).performClick();
        WaiterWorld.idle();
        CachedOrder.BillItem item = w.store.getOpenBill(shadowOf(menu).getResultIntent().getStringExtra("BillID"))
                .order.items.get(0);
        assertEquals("少盐", item.remark);
        assertEquals("加蛋", item.garnishes.get(0).name);
    }

    @Test
    public void cashierOnlyCheckoutDiscountLimitAndAutoRounding() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        String billId = order(tableIntent(w, "A1"), "宫保鸡丁", "米饭").getStringExtra("BillID");
        WaiterUnpaidBillsActivity bills = WaiterWorld.open(WaiterUnpaidBillsActivity.class,
                tableIntent(w, "A1")).setup().get();
        // In this world the bills screen refuses checkout with a hint and starts nothing; the
        // checkout screen is then opened directly.
        bills.findViewById(R.id.btn_check_out).performClick();
        assertEquals(bills.getString(R.string.hint_must_cashier_checkout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(bills).getNextStartedActivity());

        WaiterCheckOutActivity checkout = WaiterWorld.open(WaiterCheckOutActivity.class,
                new Intent().putExtra("billID", billId)).setup().get();
        ((EditText) checkout.findViewById(R.id.edt_discount_amount)).getText().append("30"); // typed
        assertEquals("优惠金额不能超过应收金额", ShadowToast.getTextOfLatestToast());

        checkout.onOptionsItemSelected(new RoboMenuItem(R.string.title_activity_waiter_check_out_setting));
        Intent ask = shadowOf(checkout).getNextStartedActivity();
        CheckOutSettingActivity settings = WaiterWorld.open(CheckOutSettingActivity.class, ask).setup().get();
        ((android.widget.Switch) settings.findViewById(R.id.switch_moling)).setChecked(true);
        ((android.widget.Spinner) settings.findViewById(R.id.spn_moling_unit)).setSelection(1); // to 10
        // Rounding is switched on with the second unit, and the settings screen returns only a
        // result code.
        settings.findViewById(R.id.btn_confirm).performClick();
        shadowOf(checkout).receiveResult(ask, shadowOf(settings).getResultCode(), null);
        // 22 drops to 20
        assertEquals("20", ((EditText) checkout.findViewById(R.id.edt_paid)).getText().toString());
    }

    @Test
    public void rejectingAWeChatOrderNeedsAReasonAndLandsInHistory() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        StubServer.placeClientOrder(w.restaurant.id, 0, "A2", "[{\"MenuID\":\"" + w.menuId("米饭") + "\",\"Count\":1}]");
        WeiXinClientOrdersActivity list = WaiterWorld.open(WeiXinClientOrdersActivity.class).setup().get();
        WaiterWorld.idle();
        ClientOrderListFragment page = (ClientOrderListFragment) list.getSupportFragmentManager().getFragments().get(0);
        ((ListView) page.getView().findViewById(R.id.client_order_list)).performItemClick(null, 0, 0);
        WeiXinOrderInfoActivity detail = WaiterWorld.open(WeiXinOrderInfoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        detail.findViewById(R.id.btn_reject).performClick();
        AlertDialog reject = ShadowAlertDialog.getLatestAlertDialog();
        // The reject dialog's view is the reason field itself; a blank reason is refused, a filled
        // one rejects the order with RESULT_OK.
        EditText reason = (EditText) shadowOf(reject).getView();
        reject.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        assertEquals("请填写拒绝理由", reason.getError().toString());
        reason.setText("已打烊");
        reject.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        assertEquals("订单已拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        WeiXinClientOrdersHistoryActivity history = WaiterWorld.open(WeiXinClientOrdersHistoryActivity.class)
                .setup().get();
        WaiterWorld.idle();
        // The rejected order then appears in history.
        assertEquals(1, ((ListView) history.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void olderClientOrderScreensDoTheSame() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        StubServer.placeClientOrder(w.restaurant.id, 0, "A1", "[{\"MenuID\":\"" + w.menuId("米饭") + "\",\"Count\":3}]");
        ClientOrdersActivity list = WaiterWorld.open(ClientOrdersActivity.class).setup().get();
        WaiterWorld.idle();
        ClientOrderListFragment page = (ClientOrderListFragment) list.getSupportFragmentManager().getFragments().get(0);
        ListView orders = (ListView) page.getView().findViewById(R.id.client_order_list);
        assertEquals(1, orders.getAdapter().getCount());

        // The older submit screen takes the list row itself as the ClientOrder extra; submitting
        // makes an A1 bill of 3 米饭.
        ClientOrderSubmitActivity submit = WaiterWorld.open(ClientOrderSubmitActivity.class,
                new Intent().putExtra("ClientOrder", (java.io.Serializable) orders.getAdapter().getItem(0))).setup().get();
        submit.findViewById(R.id.btn_submit).performClick();
        WaiterWorld.idle();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isFinishing());
        assertEquals(3.0, w.store.getOpenBillsByTable("A1").get(0).order.items.get(0).amount, 0);
    }

    @Test
    public void checklistPrintAndAutoPrintOfNewItemsReachThePrinter() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        // w.printer gives a listening socket for amy's saved printer; each accept() returns once a
        // print job connects.
        ServerSocket printer = w.printer("amy");
        order(tableIntent(w, "A1"), "宫保鸡丁");
        WaiterUnpaidBillsActivity bills = WaiterWorld.open(WaiterUnpaidBillsActivity.class,
                tableIntent(w, "A1")).setup().get();
        bills.onOptionsItemSelected(new RoboMenuItem(3)); // 打印
        choosePrinter(bills); // ticked: print new items from now on
        // Ticking the box turns on auto print of new items.
        assertTrue(new SettingsStore(bills).isAutoPrintBill());
        printer.accept().close(); // the checklist job connects (its first command is a blanked one)

        bills.findViewById(R.id.btn_add_foods).performClick();
        Intent add = shadowOf(bills).getNextStartedActivity();
        // Adding 米饭 through the bills screen with auto print on sends a second job.
        shadowOf(bills).receiveResult(add, Activity.RESULT_OK, order(add, "米饭"));
        printer.accept().close(); // the new items' job, 3 s later, to the printer saved as default
    }

    @Test
    public void checkoutPrintStepFollowsTheSavedAction() throws Exception {
        WaiterWorld w = new WaiterWorld(3);
        ServerSocket printer = w.printer("cara");
        // Two checkouts in a row: the first answers the printer question, the second uses the
        // remembered choice; each waits for one print connection.
        for (int i = 0; i < 2; i++) {
            String billId = order(tableIntent(w, "A1"), "宫保鸡丁").getStringExtra("BillID");
            WaiterCheckOutActivity checkout = WaiterWorld.open(WaiterCheckOutActivity.class,
                    new Intent().putExtra("billID", billId)).setup().get();
            checkout.findViewById(R.id.btn_check_out).performClick();
            WaiterWorld.idle();
            if (i == 0) {
                // ONE asks for the printer; "remember" makes it TWO
                choosePrinter(checkout);
                assertEquals(SettingsStore.CheckoutPrintBillAction.TWO, new SettingsStore(checkout).getCheckoutPrintBillAction());
            } else {
                // TWO prints to the remembered printer without asking
                assertNull(shadowOf(checkout).getNextStartedActivity());
            }
            printer.accept().close();
        }
    }

    @Test
    public void optionsMenuOfTheHomeScreen() throws Exception {
        new WaiterWorld(3);
        WaiterMainActivity main = WaiterWorld.open(WaiterMainActivity.class).setup().get();
        // A real MenuBuilder lets onCreateOptionsMenu add its items so findItem works; item 1
        // holds the submenu.
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        SubMenu more = menu.findItem(1).getSubMenu();
        // ids and screens run in parallel: the first two ids are top-level items, the rest sit in
        // the submenu, each starting the screen at the same index.
        int[] ids = { 7, 3, 2, 6, R.string.title_activity_menu_install, 4, 8 };
        Class<?>[] screens = { WeiXinClientOrdersActivity.class, NotificationListActivity.class, SettingsActivity.class,
                PaidBillListActivity.class, MenuInstall.class, InnerWebActivity.class, ShareCode.class };
        for (int i = 0; i < ids.length; i++) {
            main.onOptionsItemSelected(i < 2 ? menu.findItem(ids[i]) : more.findItem(ids[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Submenu item 5 opens the user manual page, carried as the intent's data.
        main.onOptionsItemSelected(more.findItem(5));
        assertEquals("http://www.vendor.example/usermanual.html", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void orderChangeAndKitchenNoticePushes() throws Exception {
        final WaiterWorld w = new WaiterWorld(1);
        WaiterMainActivity main = WaiterWorld.open(WaiterMainActivity.class).setup().get();
        WaiterWorld.waitForPush(main);
        Thread.sleep(3000); // the first timed sync (at 2 s) has run, so the bill below comes by the push
        // another device opens a bill at A2: ORDER_CHANGE makes this one update its orders
        JSONObject item = new JSONObject("{\"id\":\"i1\",\"name\":\"米饭\",\"price\":2,\"amount\":1,\"state\":1}");
        JSONObject biz = new JSONObject().put("TableName", "A2").put("Type", 0)
                .put("Data", new JSONObject().put("waiter", "bob").put("detail", new JSONArray().put(item)).toString());
        String data = new JSONObject().put("SerialNo", "pad2").put("RestaurantID", w.restaurant.id)
                .put("LocalVersion", 0).put("BizData", biz).toString();
        Map<String, String> form = new HashMap<String, String>();
        form.put("Data", data);
        form.put("Sign", Md5Utils.sign(new String[] { data, w.store.getRestaurant().authPassword }));
        // Posted straight to StubServer's order submit endpoint; this device must then learn of
        // the bill through the push.
        StubServer.request("https://api.pos-service.example/order/submit", form, null);
        assertTrue(WaiterWorld.waitFor(() -> w.store.getOpenBillsByTable("A2").size() == 1));

        // the kitchen's notices (CLIENT_CUSTOM) are listed only while the setting is on
        final java.util.List<com.brinotro.diandian.entity.Notification> notices = ((MyApp) main.getApplication()).notifications;
        SettingsStore settings = new SettingsStore(main);
        // commit writes the flag synchronously, so the push handled next already sees it off.
        settings.preferences.edit().putBoolean("FoodCompletedNotify", false).commit();
        // The kitchen side is reached through P2PService's binder, wrapped as its AIDL interface.
        P2PServiceInterface kitchen = P2PServiceInterface.Stub.asInterface(
                WaiterWorld.service(P2PService.class).create().get().onBind(null));
        kitchen.pushMessage((byte) 0, "A1", "宫保鸡丁", "不提醒");
        // Waits until the push has been broadcast, then idles so it is handled; with the flag off
        // nothing is listed.
        assertTrue(WaiterWorld.waitFor(() -> shadowOf(main.getApplication()).getBroadcastIntents().size() == 1));
        WaiterWorld.idle();
        assertEquals(0, notices.size());
        settings.preferences.edit().putBoolean("FoodCompletedNotify", true).commit();
        kitchen.pushMessage((byte) 0, "A1", "宫保鸡丁", "宫保鸡丁 制作完成");
        // With the flag on, the same kind of push adds one notice.
        assertTrue(WaiterWorld.waitFor(() -> notices.size() == 1));
        assertEquals("宫保鸡丁 制作完成", notices.get(0).message);
    }

    @Test
    public void networkBannerFollowsThePushConnection() throws Exception {
        new WaiterWorld(1);
        // Only create() runs, and the banner, forced visible, goes away once the push client
        // connects.
        ActivityController<WaiterMainActivity> c = WaiterWorld.open(WaiterMainActivity.class).create();
        final View banner = c.get().findViewById(R.id.layout_network_connect_failed);
        banner.setVisibility(View.VISIBLE); // as an earlier failure left it
        assertTrue(WaiterWorld.waitFor(() -> banner.getVisibility() == View.GONE));
        // Running the lifecycle to destroy drops the connection, and the banner view, still held,
        // turns visible again.
        c.start().resume().pause().stop().destroy(); // the push client disconnects
        assertTrue(WaiterWorld.waitFor(() -> banner.getVisibility() == View.VISIBLE));
    }

    @Test
    public void quantityEditsAndTheAmountAndPricePrompts() throws Exception {
        WaiterWorld w = new WaiterWorld(1);
        String hot = w.store.getCategories().get(0).id;
        // 鲈鱼 is sold by 斤 and asks for a quantity; 龙虾 has price 0 and asks for a price.
        w.owner.addMenu(hot, "鲈鱼", null, 40.0, null, null, null, Dish.toInfoJson("斤", false, true));
        w.owner.addMenu(hot, "龙虾", null, 0.0, null, null, null, Dish.toInfoJson("只", true, false));
        w.login("amy");
        WaiterMenuActivity menu = WaiterWorld.open(WaiterMenuActivity.class, tableIntent(w, "A1")).setup().get();
        ListView dishes = (ListView) menu.findViewById(R.id.menu_list_view);
        pick(dishes, "宫保鸡丁");
        String[][] prompts = { { "鲈鱼", "请输入数量(斤)", "1.5" }, { "龙虾", "请输入价格", "88" } };
        // Each prompt is checked by title, answered and confirmed: 20 + 40 × 1.5 + 88 = 168.
        for (String[] p : prompts) {
            pick(dishes, p[0]);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(p[1], shadowOf(ask).getTitle().toString());
            ((EditText) shadowOf(ask).getView()).setText(p[2]);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            WaiterWorld.idle();
        }
        assertEquals("合计：￥168.0", ((TextView) menu.findViewById(R.id.total)).getText().toString());

        menu.findViewById(R.id.btn_cart).performClick();
        ListView lines = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Adding one 宫保鸡丁 and taking 龙虾 to 0, which removes it, leaves 2 × 20 + 60 = 100.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.add).performClick(); // 宫保鸡丁 x2
        lines.getAdapter().getView(2, null, lines).findViewById(R.id.decrease).performClick(); // 龙虾 x0: removed
        assertEquals("合计：￥100.0", ((TextView) menu.findViewById(R.id.total)).getText().toString());
        assertEquals("3", ((TextView) menu.findViewById(R.id.txt_count)).getText().toString());

        menu.findViewById(R.id.btn_submit).performClick();
        WaiterWorld.idle();
        CachedOrder bill = w.store.getOpenBill(shadowOf(menu).getResultIntent().getStringExtra("BillID"));
        assertEquals(2, bill.order.items.size());
        // The submitted bill keeps the fractional 1.5 on 鲈鱼's line.
        assertEquals(1.5, bill.order.items.get(1).amount, 0);
    }

    @Test
    public void refundOfAPaidBill() throws Exception {
        WaiterWorld w = new WaiterWorld(3);
        String billId = order(tableIntent(w, "A1"), "宫保鸡丁", "米饭").getStringExtra("BillID");
        new SettingsStore(w.store.context).setCheckoutPrintBillAction(SettingsStore.CheckoutPrintBillAction.THREE);
        WaiterWorld.open(WaiterCheckOutActivity.class, new Intent().putExtra("billID", billId)).setup().get()
                .findViewById(R.id.btn_check_out).performClick();
        WaiterWorld.idle();
        // lines whose receipt carries no state are refundable too
        SQLiteDatabase db = SQLiteDatabase.openDatabase(w.store.context.getDatabasePath("local.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE LocalBill SET Data = replace(Data, '\"state\":0', '\"x\":0') WHERE ID = ?", new Object[] { billId });
        db.close();

        WaiterPaidBillReturnActivity refund = WaiterWorld.open(WaiterPaidBillReturnActivity.class,
                new Intent().putExtra("billID", billId)).setup().get();
        TextView money = (TextView) refund.findViewById(R.id.txt_return_money);
        ((CheckBox) refund.findViewById(R.id.select_all)).setChecked(true);
        assertEquals(refund.getString(R.string.waiter_refund_money, 22.0), money.getText().toString());
        ListView items = (ListView) refund.findViewById(R.id.lv_pail_bill_item);
        ((NumberView) items.getAdapter().getView(0, null, items).findViewById(R.id.count_view))
                .findViewById(R.id.decrease).performClick(); // 宫保鸡丁 stays
        assertEquals(refund.getString(R.string.waiter_refund_money, 2.0), money.getText().toString());

        // Submitting asks for a reason; once given, the screen finishes with RESULT_OK and the
        // receipt's 米饭 line is marked refunded.
        refund.findViewById(R.id.btn_submit).performClick();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reason).getView()).setText("客人不要了");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WaiterWorld.idle();
        assertTrue(refund.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(refund).getResultCode());
        assertEquals("米饭 (已退菜)", w.store.getClosedBill(billId).receipt.details.get(1).displayName());

        // a fraction under a comma decimal separator still counts up from what is shown
        Locale locale = Locale.getDefault();
        // Under a German locale 0.5 is shown with a comma, yet add still counts up from 0.5 to
        // 1.5; the default locale is restored before asserting, so a failure cannot leave it
        // changed.
        Locale.setDefault(Locale.GERMANY);
        NumberView count = (NumberView) items.getAdapter().getView(0, null, items).findViewById(R.id.count_view);
        count.setAmount(0.5);
        count.findViewById(R.id.add).performClick();
        Locale.setDefault(locale);
        assertEquals(1.5, count.getAmount(), 0);
    }
}
