/*
 * Exercises the admin settings screens with one test each: dish and global remarks, receipt
 * header, garnish groups, printers, set meals, devices, the first-run guide, and restaurant info
 * with photos. Every test builds its own AdminWorld, passing false only for the guide. Results are
 * read from w.store, mostly as misc records that are loaded by a type number or key and decoded
 * with a model's fromRecord. Dialog steps go through dialogView, type and pressOk, and idle()
 * precedes checks on background saves.
 */
package com.brinotro.diandian.ui.admin;

import static com.brinotro.diandian.ui.admin.AdminWorld.idle;
import static com.brinotro.diandian.ui.admin.AdminWorld.pick;
import static com.brinotro.diandian.ui.admin.AdminWorld.pickAndCrop;
import static com.brinotro.diandian.ui.admin.AdminWorld.pressOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.model.GarnishGroup;
import com.brinotro.diandian.model.SetMeal;
import com.brinotro.diandian.model.Printer;
import com.brinotro.diandian.model.ReceiptSettings;
import com.brinotro.diandian.model.StringList;
import com.brinotro.diandian.ui.MenuSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminSettingsTest {

    /**
     * Returns the custom view of the latest AlertDialog. That view is a bare EditText for
     * single-field prompts and a form layout for the printer, garnish, set-meal and table dialogs.
     */
    private static View dialogView() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * Valid only for dialogs whose custom view is an EditText: it fills the field, then confirms.
     */
    private static void type(String text) {
        ((EditText) dialogView()).setText(text);
        pressOk();
    }

    private static Intent with(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Same setup as the helper in AdminMenuTest: category 热菜 with dish 米饭, and w.login() after
     * each w.owner call.
     */
    private static Category hotWithRice(AdminWorld w) throws Exception {
        w.owner.addMenuCategory("热菜", w.restaurant.id);
        w.login();
        Category hot = w.store.getCategories().get(0);
        w.owner.addMenu(hot.id, "米饭", null, 2.0, null, null, 2, Dish.toInfoJson("碗", false, false));
        w.login();
        return hot;
    }

    @Test
    public void remarksOfADishAndGlobalRemarksAreSaved() throws Exception {
        AdminWorld w = new AdminWorld(true);
        Dish rice = w.store.getMenusByCategory(hotWithRice(w).id).get(0);
        ActivityController<AdminMenuRemarkActivity> screen = Robolectric.buildActivity(AdminMenuRemarkActivity.class,
                with(AdminMenuRemarkActivity.class).putExtra(AdminMenuRemarkActivity.EXTRA_MENU_ID, rice.id)).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.action_remark_add);
        type("少饭");
        // After recreate(), the new activity still lists the typed remark and has dirty set.
        // Pressing save then writes a StringList to the misc record stored under the dish id.
        AdminMenuRemarkActivity dish = screen.recreate().get();
        assertEquals(1, dish.getListView().getCount());
        assertTrue(dish.dirty);
        dish.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("保存常用备注成功", ShadowToast.getTextOfLatestToast());
        assertEquals("少饭", StringList.fromRecord(w.store.getMisc(rice.id)).items.get(0));

        // Global remarks are stored as type-2 misc records whose dataJson is the plain remark
        // text. On the long-click menu, entry 0 edits a remark and entry 1 deletes it, and each
        // action shows its own toast.
        AdminMenuGlobalRemarkActivity global = Robolectric.buildActivity(AdminMenuGlobalRemarkActivity.class).setup().get();
        global.findViewById(R.id.btn_add).performClick();
        type("不要辣");
        assertEquals("添加备注成功", ShadowToast.getTextOfLatestToast());
        assertEquals("不要辣", w.store.loadMiscByType(2).get(0).dataJson);
        ListView list = global.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pick(0);
        type("微辣");
        assertEquals("微辣", w.store.loadMiscByType(2).get(0).dataJson);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pick(1);
        assertEquals("删除备注成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, w.store.loadMiscByType(2).size());
    }

    @Test
    public void receiptHeaderIsSavedAsType3() throws Exception {
        AdminWorld w = new AdminWorld(true);
        AdminBillPrintActivity a = Robolectric.buildActivity(AdminBillPrintActivity.class).setup().get();
        Spinner align = (Spinner) a.findViewById(R.id.spn_footer_align);
        // Moves the footer alignment to the next option, wrapping with the modulo so the new value
        // always differs. After that change, Back leaves the activity open instead of finishing
        // it.
        align.setSelection((align.getSelectedItemPosition() + 1) % align.getCount());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        ((Switch) a.findViewById(R.id.switch_bill_header)).setChecked(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_header_settings).getVisibility());
        ((EditText) a.findViewById(R.id.edt_header_text)).setText("欢迎光临");
        // Menu item 1 saves the settings. The type-3 record it stores decodes back to the typed
        // header text.
        shadowOf(a).clickMenuItem(1);
        idle();
        assertEquals("保存小票打印设置成功", ShadowToast.getTextOfLatestToast());
        ReceiptSettings settings = ReceiptSettings.fromRecord(w.store.loadMiscByType(3).get(0));
        assertEquals("欢迎光临", settings.header.text);
    }

    @Test
    public void garnishGroupIsSavedForItsCategory() throws Exception {
        AdminWorld w = new AdminWorld(true);
        Category hot = hotWithRice(w);
        AdminGarnishActivity a = Robolectric.buildActivity(AdminGarnishActivity.class,
                with(AdminGarnishActivity.class).putExtra("Menucategory", hot)).setup().get();
        shadowOf(a).clickMenuItem(1);
        ((EditText) dialogView().findViewById(R.id.edt_name)).setText("加蛋");
        EditText price = (EditText) dialogView().findViewById(R.id.edt_price);
        // A lone "." counts as no price, so pressOk leaves error_field_required on the field. With
        // 2 typed, the garnish is added, and the screen's save button then stores the group and
        // finishes.
        price.setText(".");
        pressOk();
        assertEquals(a.getString(R.string.error_field_required), price.getError().toString());
        price.setText("2");
        pressOk();
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("保存配菜成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The group is looked up by the category id as its referer, not by a type number.
        GarnishGroup group = GarnishGroup.fromRecord(w.store.getMiscByReferer(hot.id));
        assertEquals("加蛋", group.garnishes.get(0).name);
        assertEquals(2.0, group.garnishes.get(0).price, 0.001);
    }

    @Test
    public void printersAreAddedAndDeleted() throws Exception {
        AdminWorld w = new AdminWorld(true);
        AdminPrinterActivity a = Robolectric.buildActivity(AdminPrinterActivity.class).setup().get();
        shadowOf(a).clickMenuItem(1);
        ((EditText) dialogView().findViewById(R.id.edt_name)).setText("后厨");
        pressOk();
        // A name without an IP is rejected with an error on the IP field.
        assertEquals(a.getString(R.string.error_field_required),
                ((EditText) dialogView().findViewById(R.id.edt_ip)).getError().toString());
        ((EditText) dialogView().findViewById(R.id.edt_ip)).setText("192.168.1.9");
        pressOk();
        Printer printer = Printer.fromRecord(w.store.loadMiscByType(0).get(0));
        assertEquals("后厨", printer.name);
        // The port was never typed, yet 9100 is stored, so the form fills in that port itself.
        assertEquals(Integer.valueOf(9100), printer.port);
        assertEquals(1, a.getListView().getAdapter().getCount());

        ListView list = a.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Entry 1 deletes with no confirmation dialog, emptying both the store and the list.
        pick(1);
        assertEquals(0, w.store.loadMiscByType(0).size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void setmealIsBuiltFromPickedDishes() throws Exception {
        AdminWorld w = new AdminWorld(true);
        Dish rice = w.store.getMenusByCategory(hotWithRice(w).id).get(0);
        AdminSetmealListActivity a = Robolectric.buildActivity(AdminSetmealListActivity.class).setup().get();
        shadowOf(a).clickMenuItem(1);
        View form = dialogView();
        ((android.view.ViewGroup) form).getChildAt(3).performClick();
        Intent pickDish = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuSelector.class.getName(), pickDish.getComponent().getClassName());
        shadowOf(a).receiveResult(pickDish, 1, new Intent().putExtra("menu", rice));
        ((EditText) ((android.view.ViewGroup) form).getChildAt(0)).setText("米饭套餐");
        ((EditText) ((android.view.ViewGroup) form).getChildAt(1)).setText("3");
        pressOk();
        assertEquals("保存套餐成功", ShadowToast.getTextOfLatestToast());
        SetMeal setmeal = SetMeal.fromRecord(w.store.loadMiscByType(5).get(0));
        assertEquals("米饭套餐", setmeal.name);
        // originalPrice 2.0 is taken from 米饭's price. The typed 3 is the set-meal price that the
        // list row shows.
        assertEquals(2.0, setmeal.originalPrice, 0.001);
        assertEquals(rice.id, setmeal.items.get(0).menuId);
        assertEquals("米饭套餐  ￥3.0", ((TextView) a.getListView().getAdapter().getView(0, null, a.getListView())).getText().toString());
    }

    @Test
    public void devicesAreListedAndUnregistered() throws Exception {
        AdminWorld w = new AdminWorld(true);
        // The device registered here is named 厨房, which appears in both parts of the row text
        // "(厨房) 厨房". Entry 0 plus confirmation then removes the device.
        w.owner.registerDevice(new DeviceRecord("d1", "厨房", 1, null, null, w.restaurant.id, null), "false");
        AdminDeviceActivity a = Robolectric.buildActivity(AdminDeviceActivity.class).setup().get();
        idle();
        ListView list = a.getListView();
        assertEquals("(厨房) 厨房", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pick(0);
        pressOk();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void guideLeadsThroughCategoryDishAndTable() throws Exception {
        // The guide passes through three steps. The dish step saves nothing through the form it
        // starts: the test adds 米饭 through w.owner and returns RESULT_OK, and that result alone
        // advances the guide to step three.
        AdminWorld w = new AdminWorld(false);
        AdminStepByStep a = Robolectric.buildActivity(AdminStepByStep.class).setup().get();
        assertEquals("第一步：添加菜品分类", ((TextView) a.findViewById(R.id.txt_step)).getText().toString());
        a.findViewById(R.id.btn_next).performClick();
        type("热菜");
        assertEquals("第二步：添加菜品", ((TextView) a.findViewById(R.id.txt_step)).getText().toString());

        a.findViewById(R.id.btn_next).performClick();
        Intent dish = shadowOf(a).getNextStartedActivity();
        assertEquals("addFoodMenuInfo", dish.getAction());
        Category hot = w.store.getCategories().get(0);
        assertEquals(hot.id, dish.getStringExtra("categoryId"));
        w.owner.addMenu(hot.id, "米饭", null, 2.0, null, null, 2, null);
        w.login();
        shadowOf(a).receiveResult(dish, Activity.RESULT_OK, null);
        assertEquals("第三步：添加餐桌", ((TextView) a.findViewById(R.id.txt_step)).getText().toString());

        a.findViewById(R.id.btn_next).performClick();
        ((EditText) dialogView().findViewById(R.id.edt_name)).setText("A1");
        ((EditText) dialogView().findViewById(R.id.edt_numOfChair)).setText("4");
        pressOk();
        // Completing the table step stores table A1, starts AdminMainActivity with
        // param_show_guide false, and finishes the guide.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(AdminMainActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(home.getBooleanExtra("param_show_guide", true));
        assertEquals(1, w.store.getAllTables().size());
        assertTrue(a.isFinishing());
    }

    @Test
    public void newOwnerCreatesTheRestaurant() throws Exception {
        AdminWorld w = new AdminWorld(true);
        // A newly registered user who is logged in creates a restaurant through addRestaurantInfo.
        // Saving stores the name and starts AdminMainActivity.
        w.register("newbie");
        w.login("newbie");
        Intent intent = with(AdminRestaurantInfoActivity.class).setAction("addRestaurantInfo");
        AdminRestaurantInfoActivity a = Robolectric.buildActivity(AdminRestaurantInfoActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.edt_name)).setText("小馆");
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("小馆", w.store.getRestaurant().name);
        assertEquals(AdminMainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restaurantNameIsChanged() throws Exception {
        AdminWorld w = new AdminWorld(true);
        // modifyRestaurantInfo prefills the current name, which is 面馆 for the restaurant of
        // AdminWorld(true).
        Intent intent = with(AdminRestaurantInfoActivity.class).setAction("modifyRestaurantInfo");
        AdminRestaurantInfoActivity a = Robolectric.buildActivity(AdminRestaurantInfoActivity.class, intent).setup().get();
        assertEquals("面馆", ((EditText) a.findViewById(R.id.edt_name)).getText().toString());
        ((EditText) a.findViewById(R.id.edt_name)).setText("老面馆");
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("老面馆", w.store.getRestaurant().name);
        assertTrue(a.isFinishing());
    }

    @Test
    public void restaurantPhotosAreAddedAndDeleted() throws Exception {
        AdminWorld w = new AdminWorld(true);
        Intent intent = with(AdminRestaurantInfoActivity.class).setAction("modifyRestaurantInfo");
        AdminRestaurantInfoActivity a = Robolectric.buildActivity(AdminRestaurantInfoActivity.class, intent).setup().get();
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.btn_add_photo).performClick();
            // Each added photo is followed by idle(), so both photos are stored and shown before
            // the count is checked.
            pickAndCrop(a);
            idle();
        }
        ViewGroup photos = (ViewGroup) a.findViewById(R.id.layout_photos);
        assertEquals(2, photos.getChildCount());
        // The second photo's id is kept. After the first photo view is long-pressed and deleted,
        // that id must be the only one left.
        String kept = w.store.getRestaurantPhotos().get(1).id;

        photos.getChildAt(0).performLongClick();
        pressOk();
        assertEquals(1, photos.getChildCount());
        assertEquals(kept, w.store.getRestaurantPhotos().get(0).id);
        assertEquals(1, w.store.getRestaurantPhotos().size());
        // A fresh activity built from the same intent shows one photo, so the delete reached the
        // store and not just the layout.
        a = Robolectric.buildActivity(AdminRestaurantInfoActivity.class, intent).setup().get();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.layout_photos)).getChildCount());
    }
}
