/*
 * Keeps one BluetoothConnection per printer address and hands it out wrapped in a
 * BluetoothPrinter. The single shared instance registers a receiver that records each discovered
 * device by address. As its own TimerTask, it runs every 10 seconds to restart discovery and close
 * connections idle for more than four hours. connect reuses an idle live connection, refuses a
 * busy one, or waits briefly for discovery before opening a new socket. release marks a connection
 * free again.
 */
package com.brinotro.diandian.printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brinotro.diandian.printer.PrinterConfig;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothConnectionPool extends TimerTask {

    public final class ConnectionBusyException extends IOException {
        public ConnectionBusyException() {
        }
    }

    public final class DeviceNotFoundException extends IOException {
        public DeviceNotFoundException() {
        }
    }

    private static BluetoothConnectionPool instance;
    private Context context;
    private final ConcurrentHashMap<String, BluetoothConnection> connections;
    private final ConcurrentHashMap<String, BluetoothDevice> discoveredDevices;
    private Timer timer;
    /**
     * Time of the last discovery start in ms. Starting at 0 lets the first startDiscovery run, and
     * later calls are held to one per 30 s.
     */
    private long lastDiscovery = 0;
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("btout", action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                discoveredDevices.put(device.getAddress(), device);
            }
        }
    };

    private BluetoothConnectionPool(Context context) {
        this.context = context;
        this.discoveredDevices = new ConcurrentHashMap();
        this.connections = new ConcurrentHashMap<>();
        this.context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        this.timer = new Timer();
        // The pool schedules itself: the first run comes after 10 s, then every 10 s. A cancelled
        // TimerTask cannot be scheduled again, so after shutdown getInstance builds a fresh pool.
        this.timer.schedule(this, 10000, 10000);
        startDiscovery();
    }

    private BluetoothPrinter openPrinter(PrinterConfig config, BluetoothConnection connection) {
        connection.inUse = true;
        connection.lastUsed = System.currentTimeMillis();
        BluetoothConnection oldConn = connections.get(config.address);
        // A different connection already stored under this address is closed before it is
        // replaced, so the replaced socket is not left open.
        if (!(oldConn == null || oldConn == connection)) {
            oldConn.close();
        }
        connections.put(config.address, connection);
        return new BluetoothPrinter(config, this, connection);
    }

    public static BluetoothConnectionPool getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothConnectionPool(context);
        }
        return instance;
    }

    /**
     * Marks the connection free without touching its socket, so the next connect for that address
     * can reuse it.
     */
    public static void release(BluetoothConnection bc) {
        bc.inUse = false;
        bc.lastUsed = System.currentTimeMillis();
    }

    public final BluetoothPrinter connect(PrinterConfig config) throws IOException {
        BluetoothDevice device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!(adapter == null || adapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(enableBtIntent);
            startDiscovery();
        }
        // An idle entry whose socket was closed, by the idle sweep or a failed read, falls through
        // and is replaced by a new connection.
        BluetoothConnection conn = this.connections.get(config.address);
        if (conn != null) {
            if (conn.inUse) {
                throw new ConnectionBusyException();
            } else if (conn.socket != null) {
                return openPrinter(config, conn);
            }
        }
        int i = 0;
        // Polls the discovered devices once a second, up to three times, so a printer not yet seen
        // gets about 3 s before DeviceNotFoundException.
        while (i < 3) {
            device = this.discoveredDevices.get(config.address);
            if (device != null) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            i++;
        }
        if (device != null) {
            conn = new BluetoothConnection();
            conn.connect(device);
            return openPrinter(config, conn);
        }
        throw new DeviceNotFoundException();
    }

    public final void shutdown() {
        instance = null;
        this.timer.cancel();
        this.timer.purge();
        for (BluetoothConnection conn : this.connections.values()) {
            conn.close();
        }
        this.connections.clear();
        try {
            this.context.unregisterReceiver(this.discoveryReceiver);
        } catch (Exception e) {
        }
    }

    public final void startDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled() && this.lastDiscovery + 30000 < System.currentTimeMillis()) {
            adapter.cancelDiscovery();
            adapter.startDiscovery();
            this.lastDiscovery = System.currentTimeMillis();
        }
    }

    public final void run() {
        startDiscovery();
        for (BluetoothConnection conn : this.connections.values()) {
            // 14,400,000 ms is 4 hours. Closing leaves the entry in the map with a null socket,
            // which connect later replaces.
            if (conn.lastUsed + 14400000 < System.currentTimeMillis()) {
                conn.close();
            }
        }
    }
}
