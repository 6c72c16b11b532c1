/*
 * Checks where the sign-in screen sends each kind of account and what it records. setUp gives
 * every test an owner ApiClient from Accounts and a freshly started LoginActivity. signIn fills
 * both fields, clicks the button and calls Accounts.idle. The assertions then read the next
 * intent, the saved device prefs and the server's device list. The role number passed to
 * Accounts.staff decides the target screen. The kitchen case also covers the dialog shown when a
 * kitchen device is already registered.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.ui.admin.AdminMainActivity;
import com.brinotro.diandian.ui.kitchen.KitchenActivity;
import com.brinotro.diandian.ui.waiter.WaiterMainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;
    private ApiClient owner;

    /**
     * Runs before every test, so each test starts from a new login screen and its own owner
     * client.
     */
    @Before
    public void setUp() throws Exception {
        owner = Accounts.owner();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Signs in through the UI rather than through ApiClient, so the activity's own field checks
     * and routing are exercised.
     */
    private void signIn(String username, String password) {
        ((EditText) login.findViewById(R.id.edt_username)).setText(username);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_sign_in).performClick();
        Accounts.idle();
    }

    @Test
    public void ownerWithUnvalidatedPhoneGoesToValidatePhone() {
        // The owner is not marked valid in this test, so routing goes to ValidatePhoneActivity.
        // UserType is still saved as "0" for the owner.
        signIn("boss", "secret");
        Intent next = Accounts.next(login);
        assertEquals(ValidatePhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", Accounts.app().dataStore.getDevicePref("UserType"));
    }

    @Test
    public void waiterGoesToWaiterMainWithDeviceAndData() throws Exception {
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        // Role 1 makes amy a waiter. Her sign-in must register this device, so the server lists
        // exactly one device, and its id equals the DEVICEID saved locally.
        Accounts.staff(owner, restaurant.id, "amy", 1);
        signIn("amy", "secret");
        Intent next = Accounts.next(login);
        assertEquals(WaiterMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(restaurant.id, Accounts.app().dataStore.getRestaurant().id);
        assertEquals(1, owner.listDevices(restaurant.id).size());
        assertEquals(Accounts.app().dataStore.getDevicePref(DataManager.DEVICEID),
                owner.listDevices(restaurant.id).get(0).id);
    }

    @Test
    public void cashierValidatedOwnerAndManagerGoToTheirScreens() throws Exception {
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        // Marking the owner valid is what sends boss to the admin screen instead of phone
        // validation.
        owner.updateUserValid("boss");
        Accounts.staff(owner, restaurant.id, "cash", 3);
        Accounts.staff(owner, restaurant.id, "max", 4);
        signIn("cash", "secret");
        assertEquals(WaiterMainActivity.class.getName(), Accounts.next(login).getComponent().getClassName());
        // The cashier's pay channels are saved as a JSON array string. The entry at index 3 is
        // checked by its name.
        JSONArray channels = new JSONArray(Accounts.app().dataStore.getDevicePref("casher_pay_channel"));
        assertEquals("支付宝", channels.getJSONObject(3).getString("name"));
        for (String user : new String[] { "boss", "max" }) {
            // UserType is reset to "-1", the value stored after a logout, before each new
            // LoginActivity. This keeps the previous sign-in's role from routing the screen
            // straight past the form.
            Accounts.app().dataStore.savePref("UserType", "-1");
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            signIn(user, "secret");
            assertEquals(AdminMainActivity.class.getName(), Accounts.next(login).getComponent().getClassName());
        }
    }

    @Test
    public void secondKitchenDeviceMayReplaceTheFirst() throws Exception {
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        Accounts.staff(owner, restaurant.id, "chef", 2);
        // A kitchen device already registered for this restaurant makes the chef's sign-in show
        // the kitchen_exist dialog. Its positive button accepts the replacement.
        owner.registerDevice(new DeviceRecord("old-kitchen", "厨房", 1, 0, 0, restaurant.id, 0), "false");
        signIn("chef", "secret");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.kitchen_exist), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = Accounts.next(login);
        assertEquals(KitchenActivity.class.getName(), next.getComponent().getClassName());
        // The old device is replaced, not joined: the count stays 1, and the only listed id is
        // this device's.
        assertEquals(1, owner.listDevices(restaurant.id).size());
        assertEquals(Accounts.app().dataStore.getDevicePref(DataManager.DEVICEID),
                owner.listDevices(restaurant.id).get(0).id);
    }

    @Test
    public void wrongPasswordShowsTheAlert() {
        // A wrong password is reported in an alert dialog, not as a field error.
        signIn("boss", "nope");
        assertEquals(login.getString(R.string.error_incorrect_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyUsernameIsRequired() {
        ((EditText) login.findViewById(R.id.edt_password)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        signIn("", "secret");
        assertNotNull(((EditText) login.findViewById(R.id.edt_username)).getError());
        // Validation stops the sign-in before a login task is created and before any role is
        // saved.
        assertNull(login.loginTask);
        assertNull(Accounts.app().dataStore.getDevicePref("UserType"));
    }
}
