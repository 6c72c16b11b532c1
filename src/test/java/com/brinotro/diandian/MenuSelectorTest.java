/*
 * Checks that the dish picker filters by keypad input and returns the tapped dish. The owner's
 * ApiClient sets up a restaurant with one category and two dishes. The owner signs in twice, so
 * the second login carries the dishes added after the first. Setting MenuCache.instance to null
 * makes the selector load that fresh menu instead of an earlier one.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.ui.MenuSelector;
import com.brinotro.diandian.ui.MenuSelectorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuSelectorTest {

    @Test
    public void keypadSearchFindsTheDishAndATapReturnsIt() throws Exception {
        ApiClient owner = Accounts.owner();
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        owner.addMenuCategory("热菜", restaurant.id);
        Accounts.login("boss");
        // The category id comes from the first login's saved data, which is why the dishes can
        // only be added after that login.
        String category = Accounts.app().dataStore.getCategories().get(0).id;
        owner.addMenu(category, "宫保鸡丁", null, 20.0, null, null, 1, Dish.toInfoJson("份", false, false));
        owner.addMenu(category, "米饭", null, 2.0, null, null, null, Dish.toInfoJson("碗", false, false));
        Accounts.login("boss");
        MenuCache.instance = null;

        MenuSelector selector = Robolectric.buildActivity(MenuSelector.class).setup().get();
        ListView list = (ListView) selector.findViewById(R.id.menu_list_view);
        MenuSelectorView view = (MenuSelectorView) list.getParent();
        assertEquals(2, list.getAdapter().getCount());
        // Pressing '4' then '2' narrows the two dishes to one row. The caption asserted at the end
        // shows which dish matched.
        view.onKeyPressed('4');
        view.onKeyPressed('2');
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The remaining row's title is drawn with strike-through.
        assertTrue(((TextView) row.findViewById(R.id.title)).getPaint().isStrikeThruText());
        row.performClick();
        assertTrue(selector.isFinishing());
        // Tapping a row finishes the selector with result code 1 and the Dish in the serializable
        // extra "menu".
        assertEquals(1, shadowOf(selector).getResultCode());
        assertEquals("宫保鸡丁", ((Dish) shadowOf(selector).getResultIntent().getSerializableExtra("menu")).caption);
    }
}
