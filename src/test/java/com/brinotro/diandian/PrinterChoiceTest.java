/*
 * Checks the two printer pickers. AskPrintDialog lists the restaurant's printer records stored
 * with addMisc and will not confirm until a usable one is chosen. BluetoothPrinterSelector
 * collects devices from ACTION_FOUND broadcasts and returns the chosen address. Robolectric's
 * Bluetooth, toast and activity-result shadows are used in place of hardware and a calling screen.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.ui.AskPrintDialog;
import com.brinotro.diandian.ui.BluetoothPrinterSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterChoiceTest {

    @Test
    public void askPrintDialogListsTheNetworkPrintersAndReturnsTheChosenOne() throws Exception {
        ApiClient owner = Accounts.owner();
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        // p1 carries an ip and port, while p2 has only a name. Both are listed, giving two rows.
        owner.addMisc("p1", "{\"name\":\"前台\",\"ip\":\"10.0.0.9\",\"port\":9100,\"paperSize\":58}", 0,
                restaurant.id, null);
        owner.addMisc("p2", "{\"name\":\"无地址\"}", 0, restaurant.id, null);
        Accounts.login("boss");

        AskPrintDialog ask = Robolectric.buildActivity(AskPrintDialog.class).setup().get();
        ListView list = (ListView) ask.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        ask.findViewById(R.id.confirm).performClick();
        // Confirming with no row selected only shows the not-chosen toast.
        assertEquals(ask.getString(R.string.hint_not_chosen_printer), ShadowToast.getTextOfLatestToast());

        // Row 0 behaves as the record without an address. Confirming treats it as a Bluetooth
        // printer with no device yet and starts BluetoothPrinterSelector for a result.
        list.getChildAt(0).performClick();
        ask.findViewById(R.id.confirm).performClick();
        assertEquals(ask.getString(R.string.hint_not_chosen_bluetooth_printer), ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothPrinterSelector.class.getName(),
                shadowOf(ask).getNextStartedActivityForResult().intent.getComponent().getClassName());

        list.getChildAt(1).performClick();
        ask.findViewById(R.id.confirm).performClick();
        assertTrue(ask.isFinishing());
        // Row 1 is returned as an INET_PRINTER whose host is the ip stored in p1.
        PrinterConfig printer = AskPrintDialog.getPrinterExtra(shadowOf(ask).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        assertEquals(Printer.PrinterType.INET_PRINTER, printer.type);
        assertEquals("10.0.0.9", printer.host);
    }

    @Test
    public void bluetoothSelectorReturnsTheDeviceFound() {
        // The first selector runs with Bluetooth unsupported, and its refresh item must not fail.
        // Support is switched back on before the next part.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<BluetoothPrinterSelector> none = Robolectric.buildActivity(BluetoothPrinterSelector.class).setup();
        shadowOf(none.get()).clickMenuItem(R.string.refresh);
        none.destroy();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothPrinterSelector selector = Robolectric.buildActivity(BluetoothPrinterSelector.class).setup().get();
        // Confirming with nothing found finishes the selector with RESULT_CANCELED.
        selector.findViewById(R.id.confirm).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());

        selector = Robolectric.buildActivity(BluetoothPrinterSelector.class).setup().get();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("PT-210");
        // The device arrives through the same broadcast that discovery sends, and the list is read
        // only after Accounts.idle.
        selector.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Accounts.idle();
        ListView list = (ListView) selector.findViewById(R.id.printer_list);
        assertEquals(1, list.getAdapter().getCount());
        // Selecting the row with performItemClick makes confirm return that device's address as
        // "device_mac".
        list.performItemClick(list.getChildAt(0), 0, 0);
        selector.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(selector).getResultIntent().getStringExtra("device_mac"));
    }
}
