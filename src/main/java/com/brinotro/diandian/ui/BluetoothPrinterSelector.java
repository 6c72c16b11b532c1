/*
 * Scans for nearby Bluetooth devices and lets the user pick one, returning its name and MAC as
 * "device_name" and "device_mac". Scans run on the default adapter and through
 * BluetoothConnectionPool, and each ACTION_FOUND broadcast adds the device to the list unless it
 * is already listed or is the current choice. The current choice starts from the caller's extras
 * and changes on item click, which restarts the scan. Confirm returns RESULT_OK when a MAC is
 * known, otherwise RESULT_CANCELED.
 */
package com.brinotro.diandian.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.diandian.R;
import com.brinotro.diandian.printer.bluetooth.BluetoothConnectionPool;

import java.util.ArrayList;

public class BluetoothPrinterSelector extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Current choice; deviceMac stays null until the caller passes one or a list item is clicked.
     */
    private String deviceName;
    private String deviceMac;

    private LayoutInflater inflater;
    private TextView nameView;
    private TextView stateView;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothConnectionPool connectionPool;
    /**
     * Devices found in the current scan, unique by address and never holding the current choice.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d("btout", action);
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // When the chosen device is found again, the state text changes to connected and
                // the device is kept out of the list.
                if (device.getAddress().equals(deviceMac)) {
                    stateView.setText(R.string.device_state_connected);
                }
                else {
                    boolean listed = false;
                    // A linear check by address, since the same device can be reported more than
                    // once per scan.
                    for (BluetoothDevice dev : devices) {
                        if (device.getAddress().equals(dev.getAddress())) {
                            listed = true;
                            break;
                        }
                    }

                    if (!listed)
                        devices.add(device);
                }
            }

            // Rebinds the list after every broadcast the receiver gets.
            deviceAdapter.notifyDataSetChanged();
        }
    };

    private BaseAdapter deviceAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows have no item objects; onItemClick reads devices directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private String getDeviceName(int position) {
            String name = "";
            // Falls back to an empty name if the position is past the end of the list.
            try {
                name = devices.get(position).getName();
            }
            catch (IndexOutOfBoundsException exp) {

            }

            return name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                convertView = inflater.inflate(
                        R.layout.bluetooth_printer_selector_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            }

            holder.nameView.setText(getDeviceName(position));

            return convertView;
        }

        final class ViewHolder {
            TextView nameView;
        }
    };

    /**
     * Does nothing without an adapter. When Bluetooth is off it asks to enable it but still goes
     * on, then cancels any running scan, empties the list and starts a new scan.
     */
    private void startDiscovery() {
        if (bluetoothAdapter == null)
            return;
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1; a RESULT_OK answer starts the scan again in onActivityResult.
            startActivityForResult(enableBtIntent, 1);
        }

        bluetoothAdapter.cancelDiscovery();

        devices.clear();
        deviceAdapter.notifyDataSetChanged();

        bluetoothAdapter.startDiscovery();
        connectionPool.startDiscovery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // REQUEST_ENABLE_BT
                // The user refused, so tell them to turn Bluetooth on.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, R.string.hint_turn_on_bluetooth, Toast.LENGTH_LONG)
                            .show();
                }
                else if (Activity.RESULT_OK == resultCode) {
                    startDiscovery();
                }
                Log.d("btout", String.format("REQUEST_ENABLE_BT, result: %d", resultCode));
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // With no MAC chosen the caller gets RESULT_CANCELED, which AskPrintDialog ignores.
        if (deviceMac != null) {
            Intent intent = new Intent();
            intent.putExtra("device_name", deviceName);
            intent.putExtra("device_mac", deviceMac);
            setResult(RESULT_OK, intent);

            finish();
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_bluetooth_selector);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            deviceName = intent.getStringExtra("device_name");
            deviceMac = intent.getStringExtra("device_mac");
        }

        // Only the shown name gets a placeholder; deviceMac stays null, so confirming without
        // picking a device cancels.
        if (deviceName == null) {
            deviceName = getResources().getString(R.string.no_select_device);
        }

        inflater = getLayoutInflater();

        nameView = (TextView) findViewById(R.id.name);
        stateView = (TextView) findViewById(R.id.state);

        nameView.setText(deviceName);

        ListView printerListView = (ListView)findViewById(R.id.printer_list);
        printerListView.setAdapter(deviceAdapter);
        printerListView.setOnItemClickListener(this);

        findViewById(R.id.confirm).setOnClickListener(this);

        // Initiate Bluetooth Adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Asks to enable Bluetooth when it is off; the answer comes back with request code 1.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // If Bluetooth not open
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        connectionPool = BluetoothConnectionPool.getInstance(this);
        
        // The receiver is registered before the scans start so that no ACTION_FOUND broadcast is
        // missed; it is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        // Register the BroadcastReceiver
        registerReceiver(discoveryReceiver, filter);

        if (bluetoothAdapter != null)
            bluetoothAdapter.startDiscovery();
        connectionPool.startDiscovery();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches.
        SubMenu item = menu.addSubMenu(0, R.string.refresh, 0, R.string.refresh);
        item.setIcon(R.drawable.ic_menu_refresh);
        item.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's scan and unregisters the receiver registered in onCreate.
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(discoveryReceiver);

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // Picks the clicked device, shows it as pending and rescans; when the scan finds it again,
        // the receiver shows it as connected and leaves it out of the list.
        BluetoothDevice device = devices.get(pos);

        deviceName = device.getName();
        deviceMac = device.getAddress();
        nameView.setText(deviceName);
        stateView.setText(R.string.device_state_pending);

        startDiscovery();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.string.refresh: {
                // Refresh restarts the scan.
                startDiscovery();
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
