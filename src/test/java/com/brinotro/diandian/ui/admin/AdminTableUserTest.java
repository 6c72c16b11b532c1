/*
 * Robolectric tests that drive the admin table and staff screens as a user would, on an AdminWorld
 * whose restaurant already has table A1 and whose device is signed in as the owner. Each test
 * hosts a fragment with show(), clicks a button, fills the dialog that opens and presses OK.
 * AdminWorld's press and pick idle the main looper, so the tasks those clicks start deliver their
 * results before the assertions read the local store or the server's user list. The dialog helpers
 * all read ShadowAlertDialog's latest dialog, so each step acts on whichever dialog opened last
 * and the order of clicks matters.
 */
package com.brinotro.diandian.ui.admin;

import static com.brinotro.diandian.ui.admin.AdminWorld.pick;
import static com.brinotro.diandian.ui.admin.AdminWorld.pressOk;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.ui.BuyOrRenewWebActivity;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminTableUserTest {

    private AdminWorld w;

    @Before
    public void setUp() throws Exception {
        // Passing true adds table A1, so every test here starts with one table: adding A2 gives
        // the count of 2 checked below, and the duplicate-name check reuses A1.
        w = new AdminWorld(true);
    }

    /**
     * Hosts the fragment in a newly built FragmentActivity. commitNow adds it synchronously, so
     * getView() is ready on return, and idle() then delivers what the fragment's start-up tasks
     * post. Each call makes its own host activity.
     */
    private static <F extends Fragment> F show(F f) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        AdminWorld.idle();
        return f;
    }

    /**
     * Both dialog helpers read the dialog opened last, so call them only after the step that shows
     * the wanted dialog.
     */
    private static View dialogView() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Each findViewById looks up the latest dialog again, so the table form must still be the last
     * dialog shown. An empty seat count is how the tests keep the form open with a field error.
     */
    private static void tableForm(String name, String seats) {
        ((EditText) dialogView().findViewById(R.id.edt_name)).setText(name);
        ((EditText) dialogView().findViewById(R.id.edt_numOfChair)).setText(seats);
        pressOk();
    }

    @Test
    public void answersArrivingAfterTheScreenIsLeftAreDropped() {
        AdminTableFragment tables = show(new AdminTableFragment());
        // Inner-class creation binds each callback to its fragment instance and to the activity
        // the fragment has while shown, so the callbacks outlive the removal below.
        AdminTableFragment.TableCallback tableAnswer = tables.new TableCallback(tables.getActivity());
        AdminUserFragment users = show(new AdminUserFragment());
        AdminUserFragment.UserCallback userAnswer = users.new UserCallback(users.getActivity());
        AdminMenuCategoryListFragment categories = show(new AdminMenuCategoryListFragment());
        AdminMenuCategoryListFragment.CategoryCallback categoryAnswer = categories.new CategoryCallback(categories.getActivity());
        // commitNow detaches every fragment before any answer is delivered. The test passes as
        // long as the late results and errors below throw nothing.
        for (Fragment f : new Fragment[] { tables, users, categories })
            f.getFragmentManager().beginTransaction().remove(f).commitNow();
        tableAnswer.handleResult(2, null);
        tableAnswer.handleError(0, new IOException());
        userAnswer.handleResult(2, null);
        userAnswer.handleError(0, new IOException());
        categoryAnswer.handleResult(1, null);
    }

    @Test
    public void tablesAreAddedEditedAndDeleted() throws Exception {
        AdminTableFragment f = show(new AdminTableFragment());
        f.getView().findViewById(R.id.btn_add).performClick();
        // With no seat count the form stays open and the seats field gets the required-field
        // error, which the next line reads from that same dialog.
        tableForm("A2", "");
        assertEquals(f.getString(R.string.error_field_required),
                ((EditText) dialogView().findViewById(R.id.edt_numOfChair)).getError().toString());
        // Refilling the same dialog succeeds: A1 plus A2 gives 2 tables in the store and 2 rows in
        // the list.
        tableForm("A2", "6");
        assertEquals(2, w.store.getAllTables().size());
        ListView list = f.getListView();
        assertEquals(2, list.getAdapter().getCount());

        // the same name again
        f.getView().findViewById(R.id.btn_add).performClick();
        // A1 already exists from AdminWorld, so the add is refused with a message dialog carrying
        // the duplicate-name text.
        tableForm("A1", "2");
        assertEquals("该名称已存在", message());

        // edit A1: 8 seats
        list.performItemClick(null, 0, 0);
        tableForm("A1", "8");
        assertEquals(Integer.valueOf(8), w.store.getAllTables().get(0).numOfChair);

        // delete A2
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        pick(1);
        pressOk();
        assertEquals(1, w.store.getAllTables().size());
    }

    @Test
    public void tableQrCodeMustBeAnOfficialOne() throws Exception {
        AdminTableFragment f = show(new AdminTableFragment());
        f.getView().findViewById(R.id.btn_add).performClick();
        // The form is kept because the warning dialog opened below replaces it as the latest
        // dialog, and the form's fields and OK button are still needed afterwards.
        android.app.AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        View view = dialogView();
        view.findViewById(R.id.imgv_rq_code).performClick();
        // Clicking the QR image starts CaptureActivity. The scan's answer is then handed straight
        // to onActivityResult with request code 1001.
        Intent scan = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(com.brinotro.diandian.zxing.CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A scanned web address is refused with a dialog titled '提示' instead of being taken as the
        // table's code.
        f.onActivityResult(1001, android.app.Activity.RESULT_OK, new Intent().putExtra("result", "http://example.com/x"));
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // An 'LD:' value is accepted and is later saved as the new table's qrCode.
        f.onActivityResult(1001, android.app.Activity.RESULT_OK, new Intent().putExtra("result", "LD:0042"));
        ((EditText) view.findViewById(R.id.edt_name)).setText("A2");
        ((EditText) view.findViewById(R.id.edt_numOfChair)).setText("2");
        // pressOk would press the warning dialog, which is now the latest, so the saved form's
        // positive button is clicked and the looper is idled by hand. The new table is at index 1
        // because A1 stays first.
        form.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AdminWorld.idle();
        assertEquals("LD:0042", w.store.getAllTables().get(1).qrCode);
    }

    @Test
    public void unpaidRestaurantHitsTheTableLimit() throws Exception {
        // Adds A2 to A10 on the server: 9 tables plus A1 make 10.
        for (int i = 2; i <= 10; i++) {
            w.owner.addDinningTable(w.restaurant.id, "A" + i, 4, null, new StringBuilder());
        }
        // Signing in again brings those server-side tables into the local store before the screen
        // opens.
        w.login();
        AdminTableFragment f = show(new AdminTableFragment());
        f.getView().findViewById(R.id.btn_add).performClick();
        // The 11th table, B1, is refused and the store still holds 10. OK on the dialog that
        // follows opens BuyOrRenewWebActivity.
        tableForm("B1", "4");
        assertEquals(10, w.store.getAllTables().size());
        pressOk();
        assertEquals(BuyOrRenewWebActivity.class.getName(),
                shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills every field of the add-user form, including a fixed password, and picks a spinner
     * position. The edit form hides the password row, so the edit step below sets its fields
     * directly.
     */
    private static void userForm(String username, String name, String phone, int type) {
        View v = dialogView();
        ((EditText) v.findViewById(R.id.edt_username)).setText(username);
        ((EditText) v.findViewById(R.id.edt_password)).setText("secret");
        ((EditText) v.findViewById(R.id.edt_name)).setText(name);
        ((EditText) v.findViewById(R.id.edt_cellphone)).setText(phone);
        ((Spinner) v.findViewById(R.id.spinner_user_type)).setSelection(type);
        pressOk();
    }

    /**
     * Looks the account up on the server through the owner's client, matching Employee.name
     * against the login username typed in the form rather than the display name. Returns null when
     * nothing matches, which is how deletion is checked.
     */
    private Employee user(String name) throws Exception {
        for (Employee e : w.owner.listUsers(w.restaurant.id)) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void staffIsAddedEditedAndDeleted() throws Exception {
        AdminUserFragment f = show(new AdminUserFragment());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.not_users_hint).getVisibility());

        // position 2 is the kitchen
        f.getView().findViewById(R.id.btn_add).performClick();
        userForm("chef", "老王", "13900000001", 2);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        Employee chef = user("chef");
        // Spinner position 2 is stored as role 2, and the new account gets the owner's restaurant
        // id.
        assertEquals(Integer.valueOf(2), chef.role);
        assertEquals("13900000001", chef.cellPhone);
        assertEquals(w.restaurant.id, chef.restaurantId);
        ListView list = f.getListView();
        // Each row shows the display name followed by the role name in brackets.
        assertEquals("老王 (" + Employee.roleName(2) + ")",
                ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());

        // a second kitchen account is refused
        f.getView().findViewById(R.id.btn_add).performClick();
        userForm("chef2", "小王", "13900000002", 2);
        // A second account at position 2 is refused with a message dialog, so at most one such
        // account can exist.
        assertEquals("只能有一个后厨房管理员", message());

        // edit: the chef becomes a cashier (position 0)
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Entry 0 of the long-click list opens the edit form, where the password row is hidden.
        pick(0);
        assertEquals(View.GONE, dialogView().findViewById(R.id.row_password).getVisibility());
        ((EditText) dialogView().findViewById(R.id.edt_cellphone)).setText("13900000009");
        ((Spinner) dialogView().findViewById(R.id.spinner_user_type)).setSelection(0);
        pressOk();
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // Spinner positions are not role codes: position 0 is stored as role 3, while position 2
        // was stored as 2.
        assertEquals(Integer.valueOf(3), user("chef").role);
        assertEquals("13900000009", user("chef").cellPhone);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Entry 1 asks for confirmation; OK deletes the account, after which user("chef") finds
        // nothing.
        pick(1);
        pressOk();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(null, user("chef"));
    }
}
