/*
 * Writes two kinds of slips to a Printer: a customer bill (printOrder) and a dish checklist with
 * empty tick boxes (printMenu). Both follow the same sequence. The job begins, an optional styled
 * header comes from ReceiptSettings, then a centered large title, the order details, an item table
 * picked by the configured paper size, an optional footer and a trailing line. A paper-out check,
 * a five-line feed and endJob finish the job. The tables line text up in fixed columns using
 * PrintUtils display widths, where non-ASCII characters count as two columns.
 */
package com.brinotro.diandian.printing.receipt;

import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.entity.TableOrder;
import com.brinotro.diandian.model.ReceiptSettings;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.util.NumberUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public final class ReceiptWriter {

  /**
   * Writes one header or footer section on its own line, and does nothing when the section is
   * switched off or its text is empty; text must be non-null because its length is read. Style and
   * alignment stay as set here, so callers reset them when later text must not inherit them.
   */
  public static void writeStyledText(Printer printer, ReceiptSettings.ReceiptSection section)
      throws IOException {
    if ((!section.printed) || (section.text.length() <= 0)) {
      return;
    }

    // 0x30 is the same style byte the titles use for large text, and 0 restores normal; a size not
    // listed sends no command and keeps the current style.
    switch (section.fontSize) {
      case DOUBLE:
        printer.sendStyleCommand((byte) 0x30);
        break;
      case NORMAL:
        printer.sendStyleCommand((byte) 0);
        break;
    }

    // Align bytes 0, 1 and 2 mean left, center and right here, and in every other sendAlignCommand
    // call in this class.
    switch (section.textAlign) {
      case LEFT:
        printer.sendAlignCommand((byte) 0);
        break;
      case CENTER:
        printer.sendAlignCommand((byte) 1);
        break;
      case RIGHT:
        printer.sendAlignCommand((byte) 2);
        break;
    }

    printer.writeText(section.text);
    printer.writeText("\n");
  }

  /**
   * Print customer's order.
   *
   * @throws PrinterException If printer does not have enough paper.
   * @throws IOException if I/O has some problem.
   */
  public static boolean printOrder(Printer printer, String title,
      TableOrder tableOrder, ReceiptSettings receiptSettings)
      throws PrinterException, IOException {

    // Returns false before anything is sent to the printer, so a missing title, order or receipt
    // produces no job at all.
    if ((title == null) || (tableOrder == null) || (tableOrder.receipt == null)) {
      return false;
    }

    TableOrder.Receipt receipt = tableOrder.receipt;

    // paperSize picks the item table below: 0 is the narrow layout and 1 the wide one. Any other
    // value prints the details but no item rows and no totals, because the totals are written
    // inside the table methods.
    final int width = printer.getConfig().paperSize;

    printer.beginJob();
    // The drawer pulse is sent only for bills; printMenu never sends it.
    printer.pulseDrawer();

    if (receiptSettings != null) {
      writeStyledText(printer, receiptSettings.header);
    }

    // The title is centered in the 0x30 style with a blank line after it. Style and alignment then
    // go back to normal and left for the detail lines.
    printer.sendAlignCommand((byte) 1);
    printer.sendStyleCommand((byte) 0x30);
    printer.writeText(title);
    printer.writeText("\n");
    printer.writeText("\n");
    printer.sendStyleCommand((byte) 0);
    printer.sendAlignCommand((byte) 0);
    printer.writeText("账单编号: ");
    printer.writeText(receipt.orderNo);
    printer.writeText("\n");
    printer.writeText("餐桌: ");
    printer.writeText(tableOrder.tableName);
    printer.writeText("\n");
    printer.writeText("服务员: ");
    printer.writeText(tableOrder.receipt.waiter);
    printer.writeText("\n");
    // Contact name, phone and address lines appear only when set, so orders without them print no
    // empty labels.
    if (receipt.name != null) {
      printer.writeText("联系人: ");
      printer.writeText(receipt.name);
      printer.writeText("\n");
    }
    if (receipt.phone != null) {
      printer.writeText("电话: ");
      printer.writeText(receipt.phone);
      printer.writeText("\n");
    }
    if (receipt.address != null) {
      printer.writeText("地址: ");
      printer.writeText(receipt.address);
      printer.writeText("\n");
    }
    printer.writeText("下单时间：");
    // A new SimpleDateFormat is built on each call; createTime must be non-null, and it is printed
    // with a 24-hour clock.
    printer.writeText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        .format(tableOrder.createTime));
    printer.writeText("\n");

    // 0: narrow paper, 1: wide paper
    switch (width) {
      case 0:
        printOrderNormal(printer, tableOrder);
        break;
      case 1:
        printOrderWide(printer, tableOrder);
        break;
    }

    // Style and alignment are reset to normal and right after the footer, so the trailing line is
    // right-aligned and not in the footer's style. Without settings, the alignment left by the
    // item table applies instead, which is right after either layout.
    if (receiptSettings != null) {
      writeStyledText(printer, receiptSettings.footer);
      printer.sendStyleCommand((byte) 0);
      printer.sendAlignCommand((byte) 2);
    }
    printer.writeText(String.format("\n%s\n", "乐点无线点菜系统"));

    // Paper-out is checked only after everything has been written; throwing here skips the feed
    // and endJob, and PrintJob turns it into its no-paper message.
    if (printer.isPaperOut()) {
      throw new PrinterException();
    }

    printer.feedLines(5);
    printer.endJob();

    // The result of isReady is not used.
    printer.isReady();
    return true;
  }

  /**
   * Linear search by equals: a null entry in list throws NullPointerException, while a null
   * element just returns false.
   */
  private static boolean contains(String[] list, String element) {
    for (String e : list) {
      if (e.equals(element)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Print the dish checklist of customer's order.
   *
   * @throws PrinterException If printer does not have enough paper.
   * @throws IOException if I/O has some problem.
   */
  public static boolean printMenu(Printer printer, CachedOrder cachedOrder, String[] selectedItemIds,
      ReceiptSettings receiptSettings)
      throws PrinterException, IOException {

    // No null checks here: cachedOrder and cachedOrder.order must be non-null. A null
    // selectedItemIds prints every item.
    final int width = printer.getConfig().paperSize;

    // Unlike printOrder, this sends no drawer pulse and never returns false; it returns true or
    // throws.
    printer.beginJob();

    if (receiptSettings != null) {
      writeStyledText(printer, receiptSettings.header);
    }

    printer.sendAlignCommand((byte) 1);
    printer.sendStyleCommand((byte) 0x30);
    printer.writeText(String.format("划菜单(%s)", cachedOrder.tableName));
    printer.writeText("\n");
    printer.writeText("\n");
    printer.sendStyleCommand((byte) 0);
    printer.sendAlignCommand((byte) 0);
    printer.writeText("账单编号: ");
    printer.writeText(cachedOrder.order.orderNo);
    printer.writeText("\n");
    printer.writeText("餐桌: ");
    printer.writeText(cachedOrder.tableName);
    printer.writeText("\n");
    printer.writeText("服务员: ");
    printer.writeText(cachedOrder.order.waiter);
    printer.writeText("\n");
    if (cachedOrder.order.customerName != null) {
      printer.writeText("联系人: ");
      printer.writeText(cachedOrder.order.customerName);
      printer.writeText("\n");
    }
    if (cachedOrder.order.phone != null) {
      printer.writeText("电话: ");
      printer.writeText(cachedOrder.order.phone);
      printer.writeText("\n");
    }
    if (cachedOrder.order.address != null) {
      printer.writeText("地址: ");
      printer.writeText(cachedOrder.order.address);
      printer.writeText("\n");
    }
    printer.writeText("下单时间：");
    printer.writeText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        .format(cachedOrder.createTime));
    printer.writeText("\n");

    // 0: narrow paper, 1: wide paper
    switch (width) {
      // selectedItemIds is passed straight through, and only the table methods apply the filter.
      case 0:
        printItemsNormal(printer, cachedOrder, selectedItemIds);
        break;
      case 1:
        printItemsWide(printer, cachedOrder, selectedItemIds);
        break;
    }

    if (receiptSettings != null) {
      writeStyledText(printer, receiptSettings.footer);
      printer.sendStyleCommand((byte) 0);
      printer.sendAlignCommand((byte) 2);
    }
    printer.writeText(String.format("\n%s\n", "乐点无线点菜系统"));

    if (printer.isPaperOut()) {
      throw new PrinterException();
    }

    printer.feedLines(5);
    printer.endJob();

    printer.isReady();
    return true;
  }

  /**
   * Narrow bill table: a 16-column name field, then quantity, unit price, and a last column that
   * holds either the original price (when a discount applies) or the line total. Each item's
   * garnishes follow as rows in the same format.
   */
  private static void printOrderNormal(Printer printer, TableOrder tableOrder)
      throws IOException {
    TableOrder.Receipt rc = tableOrder.receipt;
    // discount is a percentage where 100 means full price; for example, 85 prices garnishes below
    // at 85% and switches the header's last column to the original price.
    final boolean discount = (rc.discount != 100);
    printer.sendAlignCommand((byte) 0);
    printer.writeText("------------------------------\n");
    printer.writeText("品名");
    // Pads the 4-column header name to 2 × 8 = 16 columns, which is 12 spaces written as three
    // runs of four, so the header lines up with the rows below.
    PrintUtils.padToColumn(printer, 4, 2, 8);
    printer.writeText("数量  ");
    printer.writeText("单价  ");
    if (discount) {
      printer.writeText("原价\n");
    } else {
      printer.writeText("合计\n");
    }
    for (TableOrder.BillItem item : rc.details) {
      String foodName = item.displayName();
      printer.writeText(foodName);
      int len = PrintUtils.displayWidth(foodName);
      // A name up to 15 columns wide keeps at least one space before the quantity; for example,
      // width 10 gets 6 spaces. A wider name ends the line, and the numbers start on the next line
      // after 16 spaces.
      if (len > 15) {
        printer.writeText("\n");
        PrintUtils.padToColumn(printer, 0, 2, 8);
      } else {
        PrintUtils.padToColumn(printer, len, 2, 8);
      }
      printer.writeText(NumberUtils.format(item.amount, "%.2f", true, 4));
      printer.writeText(NumberUtils.format(item.price, "%.1f", false, 6));
      // Item prices are printed as stored, without rc.discount; only garnish prices are scaled
      // below.
      if (discount) {
        printer.writeText(NumberUtils.format(item.originalPrice, "%.1f", false, 6));
      } else {
        printer.writeText(NumberUtils.format(item.price * item.amount, "%.1f", false, 6));
      }
      printer.writeText("\n");

      List<CachedOrder.Garnish> garnishes = item.garnishes;
      if ((garnishes == null) || (garnishes.size() <= 0)) {
        continue;
      }
      // State 1 marks a removed item. Here only its garnish names get the suffix; the item row
      // itself is printed unchanged.
      final boolean removed = item.state == 1;

      for (CachedOrder.Garnish garnish : garnishes) {
        String garnishName = garnish.name;
        if (removed) {
          garnishName += " (已退菜)";
        }
        printer.writeText(garnishName);
        len = PrintUtils.displayWidth(garnishName);
        if (len > 15) {
          printer.writeText("\n");
          PrintUtils.padToColumn(printer, 0, 2, 8);
        } else {
          PrintUtils.padToColumn(printer, len, 2, 8);
        }
        double garnishAmount = garnish.amount;
        // Unless the item carries its own entered amount, the garnish amount is per dish: a
        // garnish amount of 1 on an item of amount 3 prints 3.00.
        if (!item.inputAmount) {
          garnishAmount *= item.amount;
        }
        printer.writeText(NumberUtils.format(garnishAmount, "%.2f", true, 4));
        // Discounted garnish unit price: 10.0 at discount 85 gives 8.5. The last column then shows
        // either the undiscounted 10.0 or amount × 8.5.
        double price = garnish.price * (rc.discount / 100.0);
        printer.writeText(NumberUtils.format(price, "%.1f", false, 6));
        if (discount) {
          printer.writeText(NumberUtils.format(garnish.price, "%.1f", false, 6));
        } else {
          printer.writeText(NumberUtils.format(garnishAmount * price, "%.1f", false, 6));
        }
        printer.writeText("\n");
      }
    }
    printer.sendAlignCommand((byte) 2);
    printer.writeText("------------------------------\n");
    // The second line is total minus paid; for example, total 100.0 and paid 85.0 print 15.0.
    printer.writeText(String.format("合计：%6.1f\n优惠: %6.1f\n",
        rc.total, rc.total - rc.paid));
    List<LocalBill.PaymentChannel> channels = rc.payments;
    // With no payment list, the whole paid amount is shown as one line under a fixed label.
    if (channels != null) {
      for (LocalBill.PaymentChannel channel : channels) {
        printer.writeText(String.format("%s: %6.1f\n", channel.channelName, channel.paidMoney));
      }
    } else {
      printer.writeText(String.format("%s: %6.1f\n", "现金", rc.paid));
    }
  }

  /**
   * Same rows and sums as printOrderNormal, laid out for wide paper. The name field is 3 × 8 = 24
   * columns, so names wider than 23 columns wrap to a line of their own. Each number gets its own
   * 8-column field through printColumn.
   */
  private static void printOrderWide(Printer printer, TableOrder tableOrder)
      throws IOException {
    TableOrder.Receipt rc = tableOrder.receipt;
    final boolean discount = (rc.discount != 100);
    printer.sendAlignCommand((byte) 0);
    printer.writeText("------------------------------------------------\n");
    PrintUtils.printColumn(printer, "品名", 3, false);
    PrintUtils.printColumn(printer, "数量", 1, false);
    PrintUtils.printColumn(printer, "单价", 1, false);
    if (discount) {
      printer.writeText("原价\n");
    } else {
      printer.writeText("合计\n");
    }
    for (TableOrder.BillItem item : rc.details) {
      printer.sendAlignCommand((byte) 0);
      String foodName = item.displayName();
      printer.writeText(foodName);
      int len = PrintUtils.displayWidth(foodName);
      if (len > 23) {
        printer.writeText("\n");
        PrintUtils.padToColumn(printer, 0, 3, 8);
      } else {
        PrintUtils.padToColumn(printer, len, 3, 8);
      }
      // printColumn pads each value to 8 columns. A value 8 or more columns wide gets no padding,
      // because printSpaces ignores a count of zero or less.
      PrintUtils.printColumn(printer, NumberUtils.format(item.amount, "%.2f", true, 4), 1, false);
      PrintUtils.printColumn(printer, String.format("%4.1f", item.price), 1, false);
      if (discount) {
        PrintUtils.printColumn(printer, String.format("%4.1f", item.originalPrice), 1, false);
      } else {
        PrintUtils.printColumn(
            printer, String.format("%4.1f", item.price * item.amount), 1, false);
      }
      printer.writeText("\n");

      List<CachedOrder.Garnish> garnishes = item.garnishes;
      if ((garnishes == null) || (garnishes.size() <= 0)) {
        continue;
      }
      final boolean removed = item.state == 1;

      for (CachedOrder.Garnish garnish : garnishes) {
        printer.sendAlignCommand((byte) 0);
        String garnishName = garnish.name;
        if (removed) {
          garnishName += " (已退菜)";
        }
        printer.writeText(garnishName);
        len = PrintUtils.displayWidth(garnishName);
        if (len > 23) {
          printer.writeText("\n");
          PrintUtils.padToColumn(printer, 0, 3, 8);
        } else {
          PrintUtils.padToColumn(printer, len, 3, 8);
        }
        double garnishAmount = garnish.amount;
        if (!item.inputAmount) {
          garnishAmount *= item.amount;
        }
        PrintUtils.printColumn(
            printer, NumberUtils.format(garnishAmount, "%.2f", true, 4), 1, false);
        double price = garnish.price * (rc.discount / 100.0);
        PrintUtils.printColumn(printer, String.format("%4.1f", price), 1, false);
        if (discount) {
          PrintUtils.printColumn(printer, String.format("%4.1f", garnish.price), 1, false);
        } else {
          PrintUtils.printColumn(
              printer, String.format("%4.1f", garnishAmount * price), 1, false);
        }
        printer.writeText("\n");
      }
    }
    printer.sendAlignCommand((byte) 2);
    printer.writeText("------------------------------------------------\n");
    printer.writeText(String.format("合计：%6.1f\n优惠: %6.1f\n",
        rc.total, rc.total - rc.paid));
    List<LocalBill.PaymentChannel> channels = rc.payments;
    if (channels != null) {
      for (LocalBill.PaymentChannel channel : channels) {
        printer.writeText(String.format("%s: %6.1f\n", channel.channelName, channel.paidMoney));
      }
    } else {
      printer.writeText(String.format("%s: %6.1f\n", "现金", rc.paid));
    }
  }

  /**
   * Narrow checklist: each kept item prints a tick-box label padded to 20 columns, then quantity
   * and unit price, then its garnishes and a blank line. The running total is printed at the end.
   */
  private static void printItemsNormal(Printer printer, CachedOrder cachedOrder,
      String[] selectedItemIds) throws IOException {
    CachedOrder.Order order = cachedOrder.order;
    printer.sendAlignCommand((byte) 0);
    printer.writeText("------------------------------\n");
    // The header label is 9 columns wide, and printPadded fills it to 20 to match the item labels
    // below.
    PrintUtils.printPadded(printer, " *   品名", 20);
    printer.writeText("数量  ");
    printer.writeText("单价\n\n");
    double total = 0;
    // Style byte 16 stays in effect for every item row and the total, and is set back to 0 only at
    // the end of this method.
    printer.sendStyleCommand((byte) 16);
    for (CachedOrder.BillItem item : order.items) {
      // Items outside the selection, items with state code 0 or below, and items with state code 5
      // are left off the slip entirely.
      if (selectedItemIds != null && !contains(selectedItemIds, item.id)) {
        continue;
      }
      if (item.getStateCode() <= 0) {
        continue;
      }
      if (item.getStateCode() == 5) {
        continue;
      }

      String dishName = item.getDisplayName();
      // Items with state code 6 are still printed, with the suffix on their name and garnishes,
      // but they add nothing to total.
      final boolean itemRemoved = item.getStateCode() == 6;
      if (itemRemoved) {
        dishName += " (已退菜)";
      }
      // The box prefix is 5 columns wide, so names up to 15 columns fit. printPadded returns the
      // larger of 20 and the label width, so a longer label starts a new line with 20 spaces
      // before the numbers.
      int len = PrintUtils.printPadded(printer, "[ ]  " + dishName, 20);
      if (len > 20) {
        printer.writeText("\n");
        PrintUtils.printSpaces(printer, 20);
      }
      printer.writeText(NumberUtils.format(item.amount, "%.2f", true, 4));
      printer.writeText(NumberUtils.format(item.price, "%.1f", false, 6));
      printer.writeText("\n");

      // This total is summed here from price × amount, not read from the order as the bill tables
      // do.
      if (!itemRemoved) {
        total += item.price * item.amount;
      }

      List<CachedOrder.Garnish> garnishes = item.garnishes;
      double garnishTotal = 0.0;
      if ((garnishes != null) && (garnishes.size() > 0)) {
        for (CachedOrder.Garnish garnish : garnishes) {
          String garnishName = garnish.name;
          if (itemRemoved) {
            garnishName += " (已退菜)";
          }
          len = PrintUtils.printPadded(
              printer,
              "[ ]  " + garnishName, 20);
          if (len > 20) {
            printer.writeText("\n");
            PrintUtils.printSpaces(printer, 20);
          }
          double garnishAmount = garnish.amount;
          if (!item.inputAmount) {
            garnishAmount *= item.amount;
          }
          printer.writeText(NumberUtils.format(garnishAmount, "%.2f", true, 4));
          printer.writeText(NumberUtils.format(garnish.price, "%.1f", false, 6));
          printer.writeText("\n");
          // Garnish cost uses the scaled amount; for example, amount 3.00 at price 2.0 adds 6.0.
          // It joins total only when the item is not removed.
          garnishTotal += garnishAmount * garnish.price;
        }
      }
      if (!itemRemoved) {
        total += garnishTotal;
      }
      printer.writeText("\n");
    }
    printer.sendAlignCommand((byte) 2);
    printer.writeText("------------------------------\n");
    printer.writeText(String.format("合计：%6.1f\n", total));
    printer.sendStyleCommand((byte) 0);
  }

  /**
   * Wide checklist with the same filters and total as printItemsNormal. The label field is 4 × 8 =
   * 32 columns, and each number gets its own 8-column field.
   */
  private static void printItemsWide(Printer printer, CachedOrder cachedOrder,
      String[] selectedItemIds) throws IOException {
    CachedOrder.Order order = cachedOrder.order;
    printer.sendAlignCommand((byte) 0);
    printer.writeText("------------------------------------------------\n");
    // The header label is padded to 32 columns and the quantity heading to 8, so the unit price
    // heading starts at column 40.
    PrintUtils.printColumn(printer, " *   品名", 4, false);
    PrintUtils.printColumn(printer, "数量", 1, false);
    printer.writeText("单价\n\n");
    double total = 0;
    printer.sendStyleCommand((byte) 16);
    for (CachedOrder.BillItem item : order.items) {
      if (selectedItemIds != null && !contains(selectedItemIds, item.id)) {
        continue;
      }
      if (item.getStateCode() <= 0) {
        continue;
      }
      if (item.getStateCode() == 5) {
        continue;
      }

      String dishName = item.getDisplayName();
      final boolean itemRemoved = item.getStateCode() == 6;
      if (itemRemoved) {
        dishName += " (已退菜)";
      }
      dishName = "[ ]  " + dishName;
      int len = PrintUtils.displayWidth(dishName);
      printer.writeText(dishName);
      // A label exactly 32 columns wide still fits on the line and gets no padding before the
      // quantity; anything wider wraps.
      if (len > 32) {
        printer.writeText("\n");
        PrintUtils.padToColumn(printer, 0, 4, 8);
      } else {
        PrintUtils.padToColumn(printer, len, 4, 8);
      }
      PrintUtils.printColumn(printer, NumberUtils.format(item.amount, "%.2f", true, 4), 1, false);
      PrintUtils.printColumn(printer, String.format("%4.1f", item.price), 1, false);
      printer.writeText("\n");

      if (!itemRemoved) {
        total += item.price * item.amount;
      }

      List<CachedOrder.Garnish> garnishes = item.garnishes;
      double garnishTotal = 0.0;
      if ((garnishes != null) && (garnishes.size() > 0)) {
        for (CachedOrder.Garnish garnish : garnishes) {
          String garnishName = garnish.name;
          if (itemRemoved) {
            garnishName += " (已退菜)";
          }
          garnishName = "[ ]  " + garnishName;
          len = PrintUtils.displayWidth(garnishName);
          printer.writeText(garnishName);
          if (len > 32) {
            printer.writeText("\n");
            PrintUtils.padToColumn(printer, 0, 4, 8);
          } else {
            PrintUtils.padToColumn(printer, len, 4, 8);
          }
          double garnishAmount = garnish.amount;
          if (!item.inputAmount) {
            garnishAmount *= item.amount;
          }
          PrintUtils.printColumn(
              printer, NumberUtils.format(garnishAmount, "%.2f", true, 4), 1, false);
          PrintUtils.printColumn(printer, String.format("%4.1f", garnish.price), 1, false);
          printer.writeText("\n");
          garnishTotal += garnishAmount * garnish.price;
        }
      }
      if (!itemRemoved) {
        total += garnishTotal;
      }
      printer.writeText("\n");
    }
    printer.sendAlignCommand((byte) 2);
    printer.writeText("------------------------------------------------\n");
    printer.writeText(String.format("合计：%6.1f\n", total));
    printer.sendStyleCommand((byte) 0);
  }
}
