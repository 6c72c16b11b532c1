/*
 * Checks what LoginActivity does at start-up, depending on saved state. With no first_run pref it
 * finishes and opens GuideActivity. Once first_run is "false", it shows its own form. With a
 * signed-in waiter it goes straight to the waiter screen. After that user is deleted on the
 * server, it opens DeleteDeviceNotify and resets UserType to "-1".
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.ui.waiter.WaiterMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void firstStartShowsTheGuide() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePages);
        // The guide has five pages and one dot per page.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) guide.findViewById(R.id.dotsGroup)).getChildCount());

        // Page 4 is the last page, and child 1 of its root holds the buttons. Button 1 opens the
        // vendor site. Button 0 shows a dialog whose negative button opens the manual page and
        // then the sign-in screen.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) pager.getAdapter().instantiateItem(pager, 4)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        assertEquals("http://www.vendor.example/", shadowOf(guide).getNextStartedActivity().getDataString());
        buttons.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Accounts.idle();
        assertEquals("http://www.vendor.example/usermanual.html", shadowOf(guide).getNextStartedActivity().getDataString());
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterStartShowsTheLoginForm() {
        // Setting first_run to "false" marks the guide as seen, so the form is shown and the
        // activity stays open.
        Accounts.app().dataStore.savePref("first_run", "false");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void signedInWaiterGoesStraightToHisScreenUntilDeleted() throws Exception {
        ApiClient owner = Accounts.owner();
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        Accounts.staff(owner, restaurant.id, "amy", 1);
        Accounts.login("amy");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(WaiterMainActivity.class.getName(), Accounts.next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());

        owner.deleteUser("amy");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent notice;
        // Start-up may open other screens before the notice, so intents are taken one at a time
        // until DeleteDeviceNotify appears or none remain.
        do {
            notice = Accounts.next(login);
        } while (notice != null && !DeleteDeviceNotify.class.getName().equals(notice.getComponent().getClassName()));
        // The notice gets its text from the HintText extra, and the saved role is cleared to "-1".
        assertEquals("当前用户已被删除，如有疑问请联系餐厅管理者！", notice.getStringExtra("HintText"));
        assertEquals("-1", Accounts.app().dataStore.getDevicePref("UserType"));
    }
}
