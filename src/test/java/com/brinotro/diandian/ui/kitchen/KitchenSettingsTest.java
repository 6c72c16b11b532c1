/*
 * Tests the kitchen printer and category setting screens. While a required choice is missing,
 * confirm is refused with a toast and the screen stays open. Once the choices are complete, the
 * screen finishes, and what it saved is read back through KitchenPrinterSettings or
 * store.getCategorySettings().
 */
package com.brinotro.diandian.ui.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Switch;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.printer.PrinterConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The two kitchen setting screens, their checks, and the spooler reading what they saved. */
@RunWith(RobolectricTestRunner.class)
public class KitchenSettingsTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final LocalCacheStore store = app.dataStore;

    /**
     * Builds the result a printer pick returns: a PrinterConfig under "printer", where only the
     * name differs between picks.
     */
    private static Intent picked(String name) {
        return new Intent().putExtra("printer", new PrinterConfig("00:11:22:33:44:55", name, 0));
    }

    @Test
    public void printerSettingsNeedTheDefaultAndCheckBillPrintersAndAreReadBack() {
        KitchenPrinterSettingActivity screen = Robolectric.buildActivity(KitchenPrinterSettingActivity.class).setup().get();
        ((Switch) screen.findViewById(R.id.printer_switch)).setChecked(true);
        // With printing switched on but no default printer chosen, confirm is refused.
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals(screen.getString(R.string.kitchen_default_printer_not_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Request code 1 delivers the default printer and request code 2 the check-bill printer,
        // as the saved names below show.
        screen.onActivityResult(1, Activity.RESULT_OK, picked("热菜机"));
        ((Switch) screen.findViewById(R.id.switch_print_check_bill)).setChecked(true);
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals(screen.getString(R.string.kitchen_check_bill_printer_not_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen.onActivityResult(2, Activity.RESULT_OK, picked("划菜机"));
        screen.findViewById(R.id.btn_confirm).performClick();
        // With both printers chosen, the screen finishes with result code 1 and clears the
        // first-run flag.
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        assertFalse(store.isFirstRun());
        // A new KitchenPrinterSettings reads the saved values back from the store.
        KitchenPrinterSettings saved = new KitchenPrinterSettings(store);
        assertTrue(saved.printMenu && saved.printCheckBill);
        assertEquals("热菜机", saved.defaultPrinter.name);
        assertEquals("划菜机", saved.checkBillPrinter.name);
    }

    @Test
    public void backWithARefusedSaveStaysOnTheScreen() {
        store.savePref("kitchen_first_run", "true");
        KitchenPrinterSettingActivity screen = Robolectric.buildActivity(KitchenPrinterSettingActivity.class).setup().get();
        ((Switch) screen.findViewById(R.id.printer_switch)).toggle();
        ((Switch) screen.findViewById(R.id.printer_switch)).toggle();
        // The two toggles leave the switch where it started. Back asks whether to save, and the
        // positive button runs the same check as confirm.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.kitchen_default_printer_not_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void categorySettingsNeedOneCategoryAndStoreTheUncheckedOnes() throws Exception {
        java.io.File f = new java.io.File(app.getCacheDir(), "data.zip");
        // Writes a data.zip holding two categories, c1 and c2, and imports it.
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(f));
        zip.putNextEntry(new java.util.zip.ZipEntry("data.json"));
        zip.write(("{\"MenuCategories\":[{\"ID\":\"c1\",\"Caption\":\"热菜\",\"RestaurantID\":\"r1\",\"Version\":1},"
                + "{\"ID\":\"c2\",\"Caption\":\"酒水\",\"RestaurantID\":\"r1\",\"Version\":1}]}").getBytes("UTF-8"));
        zip.close();
        assertTrue(store.importData(f));
        store.savePref("kitchen_first_run", "true");

        KitchenMenuCategorySettingActivity screen = Robolectric.buildActivity(KitchenMenuCategorySettingActivity.class).setup().get();
        ListView list = screen.getListView();
        List<Category> categories = store.getCategories();
        // Clicking each row once leaves no category checked, as the refusal toast shows, so the
        // rows start out checked.
        for (int i = 0; i < categories.size(); i++) {
            list.performItemClick(null, i, i);
        }
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("需要至少选择一个分类", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Checking row 0 again leaves only the second category unchecked, and the store keeps just
        // that unchecked one: {categories.get(1).id}.
        list.performItemClick(null, 0, 0);
        screen.findViewById(R.id.btn_confirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(java.util.Collections.singleton(categories.get(1).id), store.getCategorySettings());
    }
}
