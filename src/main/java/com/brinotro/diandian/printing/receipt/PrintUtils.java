package com.brinotro.diandian.printing.receipt;

import android.content.Context;

import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.printer.InetPrinter;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printer.bluetooth.BluetoothConnectionPool;

import java.io.IOException;

public final class PrintUtils {

  public static void printColumn(Printer printer, String data, int width, boolean narrow)
      throws IOException {
    printer.writeText(data);
    int len = displayWidth(data);
    PrintUtils.padToColumn(printer, len, width, narrow ? 4 : 8);
  }

  public static void padToColumn(Printer printer, int displayLength, int width, int columnWidth)
      throws IOException {
    int len = width * columnWidth;
    printSpaces(printer, len - displayLength);
  }

  public static void printSpaces(Printer printer, int len) throws IOException {
    while (len > 0) {
      if (len >= 4) {
        len -= 4;
        printer.writeText("    ");
      } else {
        len--;
        printer.writeText(" ");
      }
    }
  }

  public static Printer createPrinter(Context context, PrinterConfig config)
      throws IOException {
    Printer printer = null;
    switch (config.type) {
      case INET_PRINTER:
        InetPrinter nwPrinter = new InetPrinter(config);
        if (nwPrinter.connect(config.host, config.port)) {
          printer = nwPrinter;
        } else {
          nwPrinter.reset();
        }
        break;
      case BLUETOOTH_PRINTER:
        BluetoothConnectionPool pool =
            BluetoothConnectionPool.getInstance(context);
        printer = pool.connect(config);
        break;
    }
    return printer;
  }

  /**
   * Width of a line in printer columns; characters outside ASCII take two columns.
   */
  public static int displayWidth(String line) {
    int len = 0;
    for (int i = 0; i < line.length(); ++i) {
      char c = line.charAt(i);
      if (('\u0000' < c) && (c <= '\u007F')) {
        len++;
      } else {
        len += 2;
      }
    }
    return len;
  }

  public static int printPadded(Printer printer, String line, int limit) throws IOException {
    printer.writeText(line);
    int len = PrintUtils.displayWidth(line);
    PrintUtils.printSpaces(printer, limit - len);
    return Math.max(limit, len);
  }

  public static PrinterConfig findPrinterConfig(DataManager dataManager, String key) {
    String jsonPrinter = dataManager.getDevicePref(key);
    PrinterConfig printerConfig = null;
    if (jsonPrinter != null) {
      // Stored either as a JSON config or as the id of a printer record.
      if (jsonPrinter.charAt(0) == '{') {
        printerConfig = PrinterConfig.fromJson(jsonPrinter);
      } else {
        com.brinotro.diandian.model.Printer pr = dataManager.getPrinter(jsonPrinter);
        if (pr != null) {
          printerConfig = new PrinterConfig(pr);
        }
      }
    }
    return printerConfig;
  }

  public static boolean savePrinterConfig(DataManager dm, String key, PrinterConfig printerConfig) {
    if (printerConfig == null) {
      return dm.savePref(key, null);
    }
    switch (printerConfig.type) {
      case INET_PRINTER:
        return dm.savePref(key, printerConfig.address);
      default:
        return dm.savePref(key, printerConfig.toJson());
    }
  }
}
