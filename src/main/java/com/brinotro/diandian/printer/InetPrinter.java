/*
 * Network printer that keeps SocketPrinter's transport and widens the style command so one flag
 * byte also drives the font and size commands.
 */
package com.brinotro.diandian.printer;

import java.io.IOException;

public final class InetPrinter extends SocketPrinter {

    public final static String[] placeholders = {"","","","",""};

    public InetPrinter(PrinterConfig config) {
        super(config);
    }

    public final boolean sendStyleCommand(byte flags) throws IOException {
        if (!super.sendStyleCommand(flags)) {
            return false;
        }
        // Maps ESC ! bits onto FS ! and GS !. For example, flags 0x30 (double height and width)
        // give font 0x0C and size 0x11, and bit 0x80 copies underline into font 0x80.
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

}
