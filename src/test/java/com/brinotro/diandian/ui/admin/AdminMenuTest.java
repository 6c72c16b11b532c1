/*
 * Drives the admin menu screens under Robolectric and checks each outcome in w.store. The category
 * tests host the category list fragment in a bare FragmentActivity and use its add, rename, sort
 * and delete dialogs. The dish tests start the dish form and dish list activities with the intent
 * actions and extras those screens read. Whenever w.owner changes data, the tests call w.login()
 * before w.store is read or a screen is built. idle() is called before any assertion on a save
 * that the screens run in the background.
 */
package com.brinotro.diandian.ui.admin;

import static com.brinotro.diandian.ui.admin.AdminWorld.idle;
import static com.brinotro.diandian.ui.admin.AdminWorld.pick;
import static com.brinotro.diandian.ui.admin.AdminWorld.pickAndCrop;
import static com.brinotro.diandian.ui.admin.AdminWorld.pressOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.Dish;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdminMenuTest {

    private AdminWorld w;

    @Before
    public void setUp() throws Exception {
        w = new AdminWorld(true);
    }

    /**
     * Hosts a new category fragment in the content view of an empty FragmentActivity. commitNow
     * attaches the fragment synchronously, so getView() is non-null as soon as this returns.
     */
    private AdminMenuCategoryListFragment categoryScreen() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AdminMenuCategoryListFragment f = new AdminMenuCategoryListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    /**
     * Works only while the latest AlertDialog's custom view is a bare EditText, since the cast
     * fails for any other view. It fills that field and then confirms through pressOk.
     */
    private void typeInDialog(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        pressOk();
    }

    /**
     * Captions come back in the order getCategories returns them, so the string comparisons below
     * check both the names and their order.
     */
    private List<String> captions() {
        List<String> list = new java.util.ArrayList<String>();
        for (Category c : w.store.getCategories()) {
            list.add(c.caption);
        }
        return list;
    }

    /**
     * Walks one category screen through add, rename, sort and delete, checking the stored captions
     * after each step.
     */
    @Test
    public void categoriesAreAddedEditedSortedAndDeleted() throws Exception {
        AdminMenuCategoryListFragment f = categoryScreen();
        f.getView().findViewById(R.id.btn_add).performClick();
        // An empty caption is not accepted: the assertion after it expects a dialog still showing,
        // and that dialog then receives 凉菜.
        typeInDialog("");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        typeInDialog("凉菜");
        f.getView().findViewById(R.id.btn_add).performClick();
        typeInDialog("热菜");
        assertEquals("[凉菜, 热菜]", captions().toString());
        // List positions are one higher than category indices because of the leading set-meal row,
        // so position 1 is 凉菜 and position 2 is 热菜.
        ListView list = (ListView) f.getView().findViewById(R.id.activity_dynamiclistview_listview);
        // Row 0 is the set-meal entry.
        assertEquals(3, list.getAdapter().getCount());

        // edit 凉菜
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // After a long click on position 1, menu entry 0 and a new caption rename 凉菜 to 冷盘 in
        // place, and it stays first.
        pick(0);
        typeInDialog("冷盘");
        assertEquals("[冷盘, 热菜]", captions().toString());

        // sort: 热菜 first; the set-meal row is not sent
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Entry 2 starts sorting. Swapping adapter rows 1 and 2 exchanges the two categories while
        // row 0 stays fixed. The stored order is checked only after save and idle().
        pick(2);
        ((com.nhaarman.listviewanimations.util.Swappable) list.getAdapter()).swapItems(1, 2);
        f.getView().findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("[热菜, 冷盘]", captions().toString());

        // delete 冷盘
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // After the swap, position 2 holds 冷盘. Entry 1 asks for confirmation, and pressOk accepts
        // it, leaving only 热菜.
        pick(1);
        pressOk();
        assertEquals("[热菜]", captions().toString());
    }

    /**
     * Position 0 starts AdminSetmealListActivity. Position 1 passes the matching Category as the
     * serializable menucategory extra, which confirms the one-row offset.
     */
    @Test
    public void setmealRowOpensSetmealsAndCategoryOpensDishes() throws Exception {
        w.owner.addMenuCategory("热菜", w.restaurant.id);
        w.login();
        AdminMenuCategoryListFragment f = categoryScreen();
        ListView list = (ListView) f.getView().findViewById(R.id.activity_dynamiclistview_listview);
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertEquals(AdminSetmealListActivity.class.getName(),
                shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
        list.getOnItemClickListener().onItemClick(list, null, 1, 1);
        Intent dishes = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals("热菜", ((Category) dishes.getSerializableExtra("menucategory")).caption);
    }

    /**
     * Creates category 热菜 holding the single dish 米饭 (price 2.0, unit 碗), with w.login() after
     * each w.owner call. It returns the category, whose dish list then has 米饭 at index 0.
     */
    private Category hotWithRice() throws Exception {
        w.owner.addMenuCategory("热菜", w.restaurant.id);
        w.login();
        Category hot = w.store.getCategories().get(0);
        w.owner.addMenu(hot.id, "米饭", null, 2.0, null, null, 2, Dish.toInfoJson("碗", false, false));
        w.login();
        return hot;
    }

    /**
     * Opens the form the way the dish list's add button does: action addFoodMenuInfo plus the
     * categoryId extra.
     */
    @Test
    public void dishIsAddedWithCroppedIcon() throws Exception {
        Category hot = hotWithRice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminMenuInfoActivity.class);
        intent.setAction("addFoodMenuInfo");
        intent.putExtra("categoryId", hot.id);
        AdminMenuInfoActivity a = Robolectric.buildActivity(AdminMenuInfoActivity.class, intent).setup().get();

        a.findViewById(R.id.img_icon).performClick();
        // Supplies the icon image; the final assertNotNull on dish.icon depends on this step.
        pickAndCrop(a);

        ((EditText) a.findViewById(R.id.edt_caption)).setText("宫保鸡丁");
        // Saving with a caption but no price puts error_field_required on the price field. The
        // second save, with price, unit and the current-price box filled, returns RESULT_OK and
        // finishes the form.
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(a.getString(R.string.error_field_required),
                ((EditText) a.findViewById(R.id.edt_price)).getError().toString());
        ((EditText) a.findViewById(R.id.edt_price)).setText("20");
        ((EditText) a.findViewById(R.id.edt_unit)).setText("份");
        ((CheckBox) a.findViewById(R.id.chk_current_price)).setChecked(true);
        a.findViewById(R.id.btn_save).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // Index 1 because 米饭 from hotWithRice stays at index 0 and the new dish is listed after
        // it.
        Dish dish = w.store.getMenusByCategory(hot.id).get(1);
        assertEquals("宫保鸡丁", dish.caption);
        assertEquals(20.0, dish.price, 0.001);
        assertEquals("份", dish.unit);
        assertTrue(dish.currentPrices);
        assertNotNull(dish.icon);
    }

    /**
     * The update form is opened with action updateFoodMenuInfo and the dish id under foodMenu, and
     * it prefills caption and unit from the stored dish.
     */
    @Test
    public void dishIsEditedAndSoldOut() throws Exception {
        Category hot = hotWithRice();
        Dish rice = w.store.getMenusByCategory(hot.id).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminMenuInfoActivity.class);
        intent.setAction("updateFoodMenuInfo");
        intent.putExtra("foodMenu", rice.id);
        AdminMenuInfoActivity a = Robolectric.buildActivity(AdminMenuInfoActivity.class, intent).setup().get();
        assertEquals("米饭", ((EditText) a.findViewById(R.id.edt_caption)).getText().toString());
        assertEquals("碗", ((EditText) a.findViewById(R.id.edt_unit)).getText().toString());

        ((CheckBox) a.findViewById(R.id.chk_sold_out)).setChecked(true);
        // Ticking sold out is written to the store as flag 1 without pressing save, and the form
        // stays open.
        idle();
        assertTrue(w.store.getMenu(rice.id).hasFlag(1));
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.edt_price)).setText("3");
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(3.0, w.store.getMenu(rice.id).price, 0.001);
        // The later price save keeps flag 1, so saving the form does not undo the sold-out state
        // set earlier.
        assertTrue(w.store.getMenu(rice.id).hasFlag(1));
    }

    /**
     * Opens the dish list for one category, passed as the serializable menucategory extra.
     */
    private AdminMenuListActivity dishList(Category category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminMenuListActivity.class);
        intent.putExtra("menucategory", category);
        return Robolectric.buildActivity(AdminMenuListActivity.class, intent).setup().get();
    }

    @Test
    public void dishListMovesSortsAndDeletes() throws Exception {
        Category hot = hotWithRice();
        w.owner.addMenu(hot.id, "面条", null, 8.0, null, null, 3, Dish.toInfoJson("碗", false, false));
        // 主食 is created after 热菜, so it is category index 1: the target of the move and of the
        // final size check.
        w.owner.addMenuCategory("主食", w.restaurant.id);
        w.login();
        AdminMenuListActivity a = dishList(hot);
        ListView list = (ListView) a.findViewById(R.id.activity_dynamiclistview_listview);
        // Only this category's two dishes are listed. There is no leading extra row here, so
        // positions equal dish indices.
        assertEquals(2, list.getAdapter().getCount());
        // 面条 is sold out (flag 1): its icon carries the stock-out layer.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertTrue(((android.widget.ImageView) row.findViewById(R.id.img)).getDrawable()
                instanceof android.graphics.drawable.LayerDrawable);

        // tap opens the dish; add opens an empty form for this category
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals("updateFoodMenuInfo", edit.getAction());
        a.findViewById(R.id.btn_add).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals("addFoodMenuInfo", add.getAction());
        // The add button passes the open category's id as categoryId, the same extra the add form
        // reads in dishIsAddedWithCroppedIcon.
        assertEquals(hot.id, add.getStringExtra("categoryId"));

        // sort: 面条 first
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Entry 2 is sort, as on the category screen. Swapping rows 0 and 1 and then saving puts
        // 面条 first in the store.
        pick(2);
        ((com.nhaarman.listviewanimations.util.Swappable) list.getAdapter()).swapItems(0, 1);
        a.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("面条", w.store.getMenusByCategory(hot.id).get(0).caption);

        // move 面条 to 主食
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Entry 1 offers the categories as a choice list. Checking item 1 (主食) and confirming
        // moves the dish. The screen then shows 主食 as its title and a single row, 面条.
        pick(1);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.setItemChecked(1, true);
        pressOk();
        assertEquals("主食", a.getTitle().toString());
        assertEquals(1, list.getAdapter().getCount());

        // delete 面条
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Entry 3 deletes after confirmation. The size check on category index 1 shows the dish is
        // gone from 主食, where the move had put it.
        pick(3);
        pressOk();
        assertEquals(0, w.store.getMenusByCategory(w.store.getCategories().get(1).id).size());
    }
}
