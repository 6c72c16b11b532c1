/*
 * Exercises AdminMainActivity in a restaurant set up by AdminWorld. It covers the four-page tabs
 * and sliding cursor, the hint and the alert that lead to renewal depending on service level, and
 * where each overflow menu item goes. It also covers the forward to AdminStepByStep and the exit
 * on a second back press. Screen launches are read from Robolectric's queue of started activities,
 * one intent per read, mostly through next().
 */
package com.brinotro.diandian.ui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.ui.BuyOrRenewWebActivity;
import com.brinotro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminMainActivityTest {

    /**
     * Pops the next launch and returns its class name, or null when there is none. Each call
     * consumes one intent, so calls must follow launch order; implicit launches have no component
     * and are read directly instead.
     */
    private static String next(android.app.Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void homeShowsTabsCursorAndTheUnpaidHint() throws Exception {
        // The title shows the restaurant name that AdminWorld set up.
        new AdminWorld(true);
        AdminMainActivity a = Robolectric.buildActivity(AdminMainActivity.class).setup().get();
        assertEquals("面馆", a.getTitle().toString());
        ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
        assertEquals(4, pager.getAdapter().getCount());

        // Tapping the menu tab moves the pager to page 1 and recolors that tab as selected.
        a.findViewById(R.id.tv_tab_menu).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(a.getResources().getColor(R.color.admin_tab_text_color_selected),
                ((TextView) a.findViewById(R.id.tv_tab_menu)).getCurrentTextColor());
        // Leaving tab 0 starts where tab 0 is drawn (x = 0).
        Animation slide = a.findViewById(R.id.cursor).getAnimation();
        // The animation is sized and started at time 0, so the transformation read at time 0 is
        // the cursor's starting offset.
        slide.initialize(10, 10, 100, 100);
        slide.setStartTime(0);
        Transformation t = new Transformation();
        slide.getTransformation(0, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        assertEquals(0f, m[Matrix.MTRANS_X], 0.01f);

        // Level 0: the hint leads to the renewal page and goes away.
        View hint = a.findViewById(R.id.top_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        Intent renew = shadowOf(a).getNextStartedActivity();
        assertEquals(BuyOrRenewWebActivity.class.getName(), renew.getComponent().getClassName());
        assertEquals(BuyOrRenewWebActivity.TYPE_RENEW, renew.getIntExtra(BuyOrRenewWebActivity.EXTRA_TYPE, -1));
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void overflowMenuListsAndOpensEachScreen() throws Exception {
        new AdminWorld(true);
        AdminMainActivity a = Robolectric.buildActivity(AdminMainActivity.class).setup().get();
        // The PopupMenu only supplies an empty Menu instance for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.vPager)).getMenu();
        a.onCreateOptionsMenu(menu);
        // ids and screens pair up by index: item 2 opens AdminRestaurantInfoActivity, item 3
        // AdminPrinterActivity, and so on down to item 4 for SettingsActivity.
        int[] ids = {2, 3, 9, 8, 6, 4};
        Class<?>[] screens = {AdminRestaurantInfoActivity.class, AdminPrinterActivity.class,
                AdminBillPrintActivity.class, AdminMenuGlobalRemarkActivity.class, AdminDeviceActivity.class,
                com.brinotro.diandian.SettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertNotNull("menu item " + ids[i], menu.findItem(ids[i]));
            a.onOptionsItemSelected(menu.findItem(ids[i]));
            assertEquals(screens[i].getName(), next(a));
        }
        // Item 12 opens the renewal page, items 5, 10 and 11 open InnerWebActivity, and item 7
        // sends an implicit ACTION_VIEW, which next() cannot read because it has no component.
        a.onOptionsItemSelected(menu.findItem(12));
        assertEquals(BuyOrRenewWebActivity.class.getName(), next(a));
        for (int id : new int[]{5, 10, 11}) {
            a.onOptionsItemSelected(menu.findItem(id));
            assertEquals(com.brinotro.diandian.ui.InnerWebActivity.class.getName(), next(a));
        }
        a.onOptionsItemSelected(menu.findItem(7));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void expiringPaidLevelAlertsAndOpensRenewal() throws Exception {
        AdminWorld w = new AdminWorld(true);
        // Level 1 expiring in 3 days (3 × 24 × 3600 × 1000 = 259,200,000 ms from now) must raise
        // the expiry alert. The login comes after setLevel so the app starts with the new level.
        StubServer.setLevel(w.restaurant.id, 1, System.currentTimeMillis() + 3L * 24 * 3600 * 1000);
        w.login();
        AdminMainActivity a = Robolectric.buildActivity(AdminMainActivity.class).setup().get();
        assertEquals(a.getString(R.string.msg_will_expire),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // At a paid level the level-0 hint stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.top_hint).getVisibility());
        // OK on the alert opens the renewal page.
        AdminWorld.pressOk();
        assertEquals(BuyOrRenewWebActivity.class.getName(), next(a));
    }

    @Test
    public void noTablesOpensTheGuide() throws Exception {
        new AdminWorld(false);
        AdminMainActivity a = Robolectric.buildActivity(AdminMainActivity.class).setup().get();
        // With false, the screen forwards to AdminStepByStep and finishes itself instead of
        // showing its tabs.
        assertEquals(AdminStepByStep.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backTwiceExits() throws Exception {
        new AdminWorld(true);
        AdminMainActivity a = Robolectric.buildActivity(AdminMainActivity.class).setup().get();
        // The first back press only warns with a toast; a second press straight after finishes the
        // activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
