/*
 * Sends printer bytes straight to a SocketConnection without buffering; callers must connect
 * first, and reset closes the socket.
 */
package com.brinotro.diandian.printer;

import com.brinotro.net.SocketConnection;

import java.io.IOException;

public abstract class SocketPrinter extends BasePrinter {

    protected final SocketConnection socket = new SocketConnection();

    public SocketPrinter(PrinterConfig config) {
        super(config);
    }

    /**
     * Returns false rather than throwing while no output stream exists.
     */
    public final boolean writeBytes(byte[] bytes, int size) throws IOException {
        if (this.socket.outputStream == null) {
            return false;
        }
        this.socket.outputStream.write(bytes, 0, size);
        return true;
    }

    public final int readResponse(byte[] bytes) throws IOException {
        int nbytes = -1;
        if (this.socket.inputStream != null) {
            // Reads at most 6 bytes whatever the buffer length, so the buffer needs room for 6.
            nbytes = this.socket.inputStream.read(bytes, 0, 6);
        }
        return nbytes;
    }

    public final void reset() {
        this.socket.close();
    }

    public final boolean connect(String host, int port) throws IOException {
        if (host == null) {
            return false;
        }
        if (this.socket.connect(host, port)) {
            // With the 1500 ms timeout, a silent printer ends isPaperOut with
            // SocketTimeoutException, which BasePrinter reports as false.
            socket.socket.setSoTimeout(1500);
            socket.socket.setSendBufferSize(2);
            return true;
        }
        throw new IOException();
    }
}
