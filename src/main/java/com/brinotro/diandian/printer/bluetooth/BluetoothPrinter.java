/*
 * Buffers printer output in a 1024-byte array and writes it to a pooled BluetoothConnection only
 * when the buffer would overflow or when the device must have the data: before a status read, in
 * isReady and in reset. A write failure drops the connection for good, while reset hands a healthy
 * connection back to the pool for reuse.
 */
package com.brinotro.diandian.printer.bluetooth;

import com.brinotro.diandian.printer.BasePrinter;
import com.brinotro.diandian.printer.PrinterConfig;

import java.io.IOException;

public final class BluetoothPrinter extends BasePrinter {

    public final static String[] placeholders = {"","","","",""};

    private final BluetoothConnectionPool pool;
    private BluetoothConnection connection;
    private final byte[] buffer;
    private int bufferLength;

    public BluetoothPrinter(PrinterConfig config, BluetoothConnectionPool pool, BluetoothConnection connection) {
        super(config);
        this.pool = pool;
        this.connection = connection;
        this.buffer = new byte[1024];
        this.bufferLength = 0;
    }

    /**
     * Returns false only when no connection is held. A missing socket or a failed write
     * disconnects this printer and rethrows, and a null output stream skips the write.
     */
    private boolean flushBuffer(byte[] buffer, int bufferLength) throws IOException {
        if (this.connection != null) {
            try {
                BluetoothConnection conn = this.connection;
                if (conn.socket == null) {
                    throw new IOException();
                }
                if (conn.output != null) {
                    try {
                        conn.output.write(buffer, 0, bufferLength);
                        conn.output.flush();
                    } catch (IOException e) {
                        conn.close();
                        throw e;
                    }
                }
            } catch (IOException e) {
                disconnect();
                throw e;
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the connection free and closes it, leaving this printer without one. Later writes then
     * return false, and the pool opens a new socket next time.
     */
    private void disconnect() {
        if (connection != null) {
            BluetoothConnectionPool.release(connection);
            this.connection.close();
            connection = null;
        }
    }

    public final int readResponse(byte[] response) throws IOException {
        int result;
        if (this.connection == null) {
            result = -1;
        } else {
            // Flushes first so any request already buffered reaches the device before the read
            // waits on it.
            flushBuffer(this.buffer, this.bufferLength);
            this.bufferLength = 0;
            try {
                result = this.connection.read(response);
            } catch (IOException e) {
                disconnect();
                throw e;
            }
        }
        return result;
    }

    public final void reset() {
        if (this.connection != null) {
            try {
                this.isReady();
            } catch (IOException e) {
            }
            // a failed flush has already released and dropped the connection
            if (this.connection != null) {
                BluetoothConnectionPool.release(this.connection);
            }
            this.connection = null;
        }
    }

    /**
     * Uses the same bit mapping as the network printer, but the three commands only land in the
     * buffer until the next flush.
     */
    public final boolean sendStyleCommand(byte flags) throws IOException {
        if (!super.sendStyleCommand(flags)) {
            return false;
        }
        byte font = 0;
        if ((flags & -128) != 0) {
            font = (byte) (0 | -128);
        }
        if ((flags & 16) != 0) {
            font = (byte) (font | 8);
        }
        if (!super.sendFontCommand((flags & 32) != 0 ? (byte) (font | 4) : font)) {
            return false;
        }
        byte size = 0;
        if ((flags & 16) != 0) {
            size = (byte) (0 | 1);
        }
        return super.sendSizeCommand((flags & 32) != 0 ? (byte) (size | 16) : size);
    }

    public final boolean writeBytes(byte[] bytes, int size) throws IOException {
        if (this.connection == null) {
            return false;
        }
        // Example: 1000 buffered plus 30 new is 1030, so the 1000 bytes are flushed and the 30
        // start a fresh buffer. 1024 or more new bytes are written directly after that flush.
        if (this.bufferLength + size >= 1024) {
            flushBuffer(this.buffer, this.bufferLength);
            this.bufferLength = 0;
        }
        if (size >= 1024) {
            return flushBuffer(bytes, size);
        }
        System.arraycopy(bytes, 0, this.buffer, this.bufferLength, size);
        this.bufferLength += size;
        return true;
    }

    /**
     * Always false here, so BasePrinter's status write and read never run over Bluetooth.
     */
    public final boolean isPaperOut() {
        return false;
    }

    public final boolean isReady() throws IOException {
        if (this.bufferLength > 0) {
            flushBuffer(this.buffer, this.bufferLength);
            this.bufferLength = 0;
        }
        return super.isReady();
    }
}
