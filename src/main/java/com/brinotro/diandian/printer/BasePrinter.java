/*
 * Provides the command layer shared by the printers. Text, line feeds and ESC/POS-style style,
 * alignment, font and size commands become byte arrays handed to the abstract writeBytes, and the
 * paper check pairs a write with readResponse. Subclasses supply only those two transport methods
 * and may override reset, isReady and isPaperOut.
 */
package com.brinotro.diandian.printer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public abstract class BasePrinter implements Printer {

    private final PrinterConfig config;

    public BasePrinter(PrinterConfig config) {
        this.config = config;
    }

    /**
     * Every command below returns this result, so false means the subclass had no open transport
     * to take the bytes.
     */
    public abstract boolean writeBytes(byte[] data, int size) throws IOException;

    public abstract int readResponse(byte[] data) throws IOException;

    public void reset() {
    }

    public boolean sendStyleCommand(byte command) throws IOException {
        return writeBytes(new byte[]{27, 33, command}, 3);
    }

    /**
     * Sends one line-feed byte (10) per line, so feedLines(3) writes three bytes; a negative count
     * throws NegativeArraySizeException.
     */
    public final boolean feedLines(int lines) throws IOException {
        byte[] feedString = new byte[lines];
        Arrays.fill(feedString, (byte) 10);
        return writeBytes(feedString, feedString.length);
    }

    public final boolean writeText(String text) throws IOException {
        try {
            // An unsupported charset is swallowed here, and the method returns false without
            // writing.
            byte[] arr = text.getBytes("");
            return writeBytes(arr, arr.length);
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }

    public final PrinterConfig getConfig() {
        return this.config;
    }

    public final boolean sendAlignCommand(byte command) throws IOException {
        return writeBytes(new byte[]{27, 97, command}, 3);
    }

    public boolean isReady() throws IOException {
        return true;
    }

    public final boolean sendFontCommand(byte command) throws IOException {
        return writeBytes(new byte[]{28, 33, command}, 3);
    }

    public boolean isPaperOut() throws IOException {
        if (writeBytes(new byte[0], 3)) {
            byte[] response = new byte[6];
            try {
                // Only a positive byte count is trusted: bit 32 of the first status byte means
                // paper out, and a read timeout counts as paper present.
                if (readResponse(response) > 0) {
                    return (response[0] & 32) != 0;
                }
                return false;
            } catch (SocketTimeoutException e) {
                return false;
            }
        }
        return false;
    }

    public final boolean sendSizeCommand(byte command) throws IOException {
        return writeBytes(new byte[]{29, 33, command}, 3);
    }

    public final boolean beginJob() throws IOException {
        return writeBytes(new byte[]{}, 2);
    }

    public final boolean endJob() throws IOException {
        return writeBytes(new byte[]{}, 2);
    }

    public final boolean pulseDrawer() throws IOException {
        return writeBytes(new byte[]{}, 5);
    }
}
