/*
 * Defines the operations callers use on any printer, plus the PrinterType tag that PrinterConfig
 * stores and serializes by name.
 */
package com.brinotro.diandian.printer;

import java.io.IOException;

public interface Printer {


    public enum PrinterType {
        /**
         * Unknown printer
         */
        UNKNOWN,

        /**
         * Network Printer
         */
        INET_PRINTER,

        /**
         * Bluetooth Printer
         */
        BLUETOOTH_PRINTER
    }

    boolean isReady() throws IOException;

    boolean isPaperOut() throws IOException;

    boolean writeText(String text) throws IOException;

    boolean sendStyleCommand(byte command) throws IOException;

    boolean sendAlignCommand(byte command) throws IOException;

    boolean feedLines(int lines) throws IOException;

    boolean pulseDrawer() throws IOException;

    boolean beginJob() throws IOException;

    boolean endJob() throws IOException;

    PrinterConfig getConfig();

    /**
     * Releases the transport: SocketPrinter closes its socket, while BluetoothPrinter flushes and
     * hands its connection back to the pool.
     */
    void reset();
}
