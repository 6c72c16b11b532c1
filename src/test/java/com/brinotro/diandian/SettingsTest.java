/*
 * Checks SettingsActivity for each role: which rows it lists and what their actions do. setUp
 * gives every test an owner client and a restaurant. row finds a setting by the string resource id
 * the list items hold, and click performs an item click on that row and then calls Accounts.idle.
 * Results are read back from the server's device list, SettingsStore, the device prefs and the
 * latest toast or dialog.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.setting.SettingsStore;
import com.brinotro.diandian.settings.MergeType;
import com.brinotro.diandian.ui.AskPrintDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ApiClient owner;
    private Restaurant restaurant;

    @Before
    public void setUp() throws Exception {
        owner = Accounts.owner();
        restaurant = owner.addRestaurant("面馆", "", "boss");
    }

    /**
     * List items are Integer string-resource ids. A result of -1 means the label is not listed for
     * the current role, which the tests use to check that a row is absent.
     */
    private static int row(SettingsActivity settings, int label) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if ((Integer) list.getItemAtPosition(i) == label)
                return i;
        }
        return -1;
    }

    private static void click(SettingsActivity settings, int label) {
        int position = row(settings, label);
        // No row view is passed; only the position identifies the clicked setting.
        settings.getListView().performItemClick(null, position, position);
        Accounts.idle();
    }

    @Test
    public void waiterLogsOutAndItsRegisteredDeviceIsUnregistered() throws Exception {
        Accounts.staff(owner, restaurant.id, "amy", 1);
        Accounts.login("amy");
        String deviceId = Accounts.app().dataStore.getDevicePref(DataManager.DEVICEID);
        assertEquals(deviceId, owner.listDevices(restaurant.id).get(0).id);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A waiter sees six rows, and the clear-bills row is not among them.
        assertEquals(6, settings.getListView().getCount());
        assertEquals(-1, row(settings, R.string.settings_clear_all_bills));
        click(settings, R.string.settings_device_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Accounts.idle();
        // Unregistering may still be running after the dialog closes, so the server is polled up
        // to 100 times, 100 ms apart (about ten seconds), before the empty list is asserted.
        for (int i = 0; i < 100 && !owner.listDevices(restaurant.id).isEmpty(); i++)
            Thread.sleep(100);
        assertTrue(owner.listDevices(restaurant.id).isEmpty());
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), Accounts.next(settings).getComponent().getClassName());
        // Logout shows its toast, returns to the sign-in screen and stores UserType "-1".
        assertEquals("-1", Accounts.app().dataStore.getDevicePref("UserType"));
    }

    @Test
    public void waiterAutoPrintKeepsThePrinterChosen() throws Exception {
        Accounts.staff(owner, restaurant.id, "amy", 1);
        Accounts.login("amy");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // The index returned by row is used directly as a child index, which relies on the list
        // being shown from its first row.
        Switch notice = (Switch) list.getChildAt(row(settings, R.string.settings_food_completed_notification))
                .findViewById(R.id.my_switch);
        assertTrue(notice.isChecked());
        notice.setChecked(false);
        // Flipping the switch is saved at once, so a new SettingsStore reads it back as false.
        assertFalse(new SettingsStore(settings).isFoodCompletedNotify());
        Switch autoPrint = (Switch) list.getChildAt(row(settings, R.string.settings_waiter_auto_print_bill))
                .findViewById(R.id.my_switch);
        autoPrint.setChecked(true);
        // Turning auto-print on starts AskPrintDialog for a result. The test hands back a
        // PrinterConfig itself instead of running that dialog.
        Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AskPrintDialog.class.getName(), ask.getComponent().getClassName());
        Intent chosen = new Intent().putExtra("printer", new PrinterConfig("00:11:22:33:44:55", "BT", 0));
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, chosen);
        assertTrue(new SettingsStore(settings).isAutoPrintBill());
        // The returned config is kept under "waiter_default_printer" and read back by its address.
        assertEquals("00:11:22:33:44:55", com.brinotro.diandian.printing.receipt.PrintUtils
                .findPrinterConfig(Accounts.app().dataStore, "waiter_default_printer").address);
    }

    @Test
    public void kitchenChoosesTheMergeModeAndChecksTheVersion() throws Exception {
        // Saving UserType "2" alone gives the kitchen's four-row list without signing anyone in.
        Accounts.app().dataStore.savePref("UserType", "2");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(4, settings.getListView().getCount());
        click(settings, R.string.settings_kitchen_food_merge_mode);
        // Item 2 of the merge-mode dialog corresponds to MergeType.MERGE_TABLE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(MergeType.MERGE_TABLE, new SettingsStore(settings).getKitchenMergeMode());
        click(settings, R.string.settings_version_info);
        // The version check's toast arrives later, so the loop idles and waits up to 100 rounds of
        // 100 ms for it.
        for (int i = 0; i < 100 && !"已是最新版本".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Accounts.idle();
            Thread.sleep(100);
        }
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerClearsTheBillsWithHisPassword() {
        Accounts.login("boss");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // For the owner, clear-bills is the first row.
        assertEquals(0, row(settings, R.string.settings_clear_all_bills));
        click(settings, R.string.settings_clear_all_bills);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = (EditText) dialog.findViewById(R.id.edt_password);
        // The dialog's confirming action is on the negative button. Pressing it with an empty
        // field sets the field-required error.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Accounts.idle();
        assertEquals(settings.getString(R.string.error_field_required), password.getError().toString());
        password.setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Accounts.idle();
        // A wrong password keeps the dialog open with the incorrect-password error. Only the right
        // password closes it and shows the success toast.
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.error_incorrect_password), password.getError().toString());
        password.setText("secret");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Accounts.idle();
        assertFalse(dialog.isShowing());
        assertEquals("账单记录清除成功", ShadowToast.getTextOfLatestToast());
    }
}
