/*
 * Wraps one RFCOMM socket to a Bluetooth device together with its streams. It also carries the
 * inUse and lastUsed fields that BluetoothConnectionPool and BluetoothPrinter read and set.
 * connect opens the socket and read pulls status bytes. A read failure closes the socket, so later
 * users see socket as null.
 */
package com.brinotro.diandian.printer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public final class BluetoothConnection {

    private static final UUID SPP_UUID = UUID.fromString("");

    BluetoothSocket socket;

    OutputStream output;

    long lastUsed;

    private InputStream input;

    boolean inUse = false;

    /**
     * Attempt 1 asks for a socket by service UUID; any other attempt calls createRfcommSocket by
     * reflection on channel 1. Returns null when either call fails.
     */
    private static BluetoothSocket createSocket(BluetoothDevice device, int attempt) {
        BluetoothSocket socket = null;
        if (1 == attempt) {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Method m = device.getClass().getMethod("createRfcommSocket", Integer.TYPE);
                socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return socket;
    }

    public BluetoothConnection() {
        System.out.println("BluetoothConnection");
    }

    public final int read(byte[] buffer) throws IOException {
        if (socket == null || input == null) {
            throw new IOException();
        }
        try {
            return input.read(buffer, 0, 6);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public final void close() {
        if (socket != null) {
            try {
                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only socket is cleared; input and output keep their old references, so callers test
            // socket before using them.
            socket = null;
        }
    }

    public final void connect(BluetoothDevice device) throws IOException {
        close();
        int tryCount = 1;
        // Tries the UUID socket first, then once more with the reflected one. A null socket on
        // either try throws at once, and only the second connect failure is rethrown.
        while (tryCount <= 2) {
            socket = createSocket(device, tryCount);
            if (socket == null) {
                throw new IOException("Can't found function \"createRfcommSocket\".");
            }
            try {
                socket.connect();
                break;
            } catch (IOException e) {
                close();
                if (tryCount > 1) {
                    throw e;
                }
                tryCount++;
            }
        }
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }
}
