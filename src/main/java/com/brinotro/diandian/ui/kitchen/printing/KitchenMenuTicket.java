/*
 * Prints the kitchen order ticket for a list of bill items: a title, an optional reprint count,
 * the table, a column header, one block per item with quantity and garnishes, and a total. After
 * that come the order number, the waiter, optional contact details, the order time and a footer.
 * The layout depends on the printer's paperSize, read once from its config: 1 selects the wide
 * separators and column count, 0 the narrow ones. The total is accumulated inside the item loop
 * and printed only after it. An empty list prints nothing.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.diandian.printing.receipt.PrintUtils;
import com.brinotro.util.NumberUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class KitchenMenuTicket extends PrintTask {
    public final String orderId;
    private final String tableName;
    private final String orderNo;
    private final String waiter;
    private final String contactName;
    private final String phone;
    private final String address;
    private final Date createTime;
    /**
     * Printed in list order; each entry supplies the name, remark, amount, unit, price,
     * inputAmount and garnishes.
     */
    public final List<CachedOrder.BillItem> items;

    public KitchenMenuTicket(String orderId, String tableName, String orderNo, String waiter,
                             String contactName, String phone, String address, Date createTime,
                             List<CachedOrder.BillItem> items) {
        this.orderId = orderId;
        this.tableName = tableName;
        this.orderNo = orderNo;
        this.waiter = waiter;
        this.contactName = contactName;
        this.phone = phone;
        this.address = address;
        this.createTime = createTime;
        this.items = items;
    }

    @Override
    public final int getType() {
        return TaskType.MENU;
    }

    @Override
    public final String getJobId() {
        // Returns null like ItemTicket, while the order, refund and table-change tasks carry an id
        // from DeviceId.newId.
        return null;
    }

    @Override
    public final boolean print(Printer printer, Map<String, Object> parameter) throws
            PrinterException, IOException {
        // With no items the method sends nothing to the printer, not even the paper-out check, and
        // still returns true.
        if (items.size() > 0) {
            // A missing try_print_times entry counts as 0; a positive value adds the reprint line
            // under the title.
            Integer tryTimes = (Integer) parameter.get("try_print_times");
            final int tryPrintTimes = tryTimes != null ? tryTimes : 0;
            final int paperWidth = printer.getConfig().paperSize;
            // Paper is checked before beginJob, so an out-of-paper printer gets no partial ticket
            // and the exception reaches the caller.
            if (printer.isPaperOut()) {
                throw new PrinterException();
            }
            printer.beginJob();
            printer.sendAlignCommand((byte) 1);
            printer.sendStyleCommand((byte) 48);
            printer.writeText("后厨点菜单\n");

            if (tryPrintTimes > 0) {
                printer.writeText(String.format("(第%d次补打)\n\n", tryPrintTimes));
            } else {
                printer.writeText("\n");
            }

            printer.sendAlignCommand((byte) 0);
            printer.writeText("餐桌: ");
            printer.writeText(this.tableName);
            printer.writeText("\n");
            printer.sendStyleCommand((byte) 0);
            printer.sendAlignCommand((byte) 0);

            // paper width 1 is the wide paper
            if (1 == paperWidth) {
                printer.writeText("--------------------------------------------\n");
            } else {
                printer.writeText("------------------------------\n");
            }

            printer.sendStyleCommand((byte) 48);

            // The header uses the same column count that padToColumn receives for each item row, 4
            // on wide paper and 3 on narrow, and the quantity heading is written directly after
            // it.
            if (1 == paperWidth) {
                PrintUtils.printColumn(printer, "项目名称", 4, true);
            } else {
                PrintUtils.printColumn(printer, "项目名称", 3, true);
            }

            printer.writeText("数量\n\n");
            printer.sendStyleCommand((byte) 16);

            double totalPrice = 0.0;
            for (CachedOrder.BillItem item : this.items) {
                // Only paperWidth 0 and 1 have cases; any other value still prints the header,
                // separators and footer, but no item rows, and the total stays 0.0.
                switch (paperWidth) {
                    case 0: {
                        String description = item.getDisplayName();
                        final String remark = item.remark;
                        if (remark != null) {
                            // The remark is appended in parentheses before the width is measured,
                            // so it counts toward the wrap limit.
                            description = String.format("%s(%s)", description, remark);
                        }

                        final int descriptionWidth = PrintUtils.displayWidth(description);
                        final int columnWidth = 8;
                        printer.writeText(description);
                        // A description wider than 22 display units moves the quantity to its own
                        // line, with padding counted from width 0; otherwise padding starts from
                        // the description's own width. For example, width 10 stays on one line and
                        // width 25 wraps.
                        if (descriptionWidth > 22) {
                            printer.writeText("\n");
                            PrintUtils.padToColumn(printer, 0, 3, columnWidth);
                        } else {
                            PrintUtils.padToColumn(printer, descriptionWidth, 3, columnWidth);
                        }

                        // The quantity is formatted with two decimals, passed through
                        // NumberUtils.stripTrailingZeros and followed by the unit and a newline.
                        description = String.format("%s%s\n",
                                NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount)),
                                item.unit);
                        printer.writeText(description);

                        double added = 0.0;
                        List<CachedOrder.Garnish> garnishes = item.garnishes;
                        if (garnishes != null && garnishes.size() > 0) {
                            printer.writeText("配菜：{");
                            // first suppresses the separator before the opening entry, so
                            // garnishes are joined by "; " with none at either end.
                            boolean first = true;
                            for (CachedOrder.Garnish garnish : garnishes) {
                                added += garnish.price * garnish.amount;
                                if (!first) {
                                    printer.writeText("; ");
                                } else {
                                    first = false;
                                }

                                printer.writeText(String.format("%s x %s", garnish.name,
                                        NumberUtils.stripTrailingZeros(
                                                String.format("%.2f", garnish.amount))));
                            }
                            printer.writeText("}\n");
                        }
                        // This blank line separates item blocks whether or not garnishes were
                        // printed.
                        printer.writeText("\n");

                        double itemPrice;
                        // Same rule as ItemTicket: with inputAmount the garnish cost is added once
                        // (10 x 2 + 3 = 23), otherwise once per unit ((10 + 3) x 2 = 26).
                        if (item.inputAmount) {
                            itemPrice = item.price * item.amount + added;
                        } else {
                            itemPrice = (item.price + added) * item.amount;
                        }

                        totalPrice += itemPrice;
                        break;
                    }
                    // Identical to case 0 except for the wrap limit of 30 and the pad column 4;
                    // the two cases must be kept in step for narrow and wide tickets to match.
                    case 1: {
                        String description = item.getDisplayName();
                        final String remark = item.remark;
                        if (remark != null) {
                            description = String.format("%s(%s)", description, remark);
                        }
                        final int descriptionWidth = PrintUtils.displayWidth(description);
                        final int columnWidth = 8;

                        printer.writeText(description);
                        if (descriptionWidth > 30) {
                            printer.writeText("\n");
                            PrintUtils.padToColumn(printer, 0, 4, columnWidth);
                        } else {
                            PrintUtils.padToColumn(printer, descriptionWidth, 4, columnWidth);
                        }

                        description = String.format("%s%s\n",
                                NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount)),
                                item.unit);
                        printer.writeText(description);

                        double added = 0.0;
                        List<CachedOrder.Garnish> garnishes = item.garnishes;
                        if (garnishes != null && garnishes.size() > 0) {
                            printer.writeText("配菜：{");
                            boolean first = true;
                            for (CachedOrder.Garnish garnish : garnishes) {
                                added += garnish.price * garnish.amount;
                                if (!first) {
                                    printer.writeText("; ");
                                } else {
                                    first = false;
                                }

                                printer.writeText(String.format("%s x %s", garnish.name,
                                        NumberUtils.stripTrailingZeros(
                                                String.format("%.2f", garnish.amount))));
                            }
                            printer.writeText("}\n");
                        }
                        printer.writeText("\n");

                        double itemPrice;
                        if (item.inputAmount) {
                            itemPrice = item.price * item.amount + added;
                        } else {
                            itemPrice = (item.price + added) * item.amount;
                        }

                        totalPrice += itemPrice;
                        break;
                    }
                }
            }
            // The total sums every itemPrice and is rounded to one decimal only here, so rounding
            // is never applied per item.
            printer.writeText(String.format("合计： %.1f元\n", totalPrice));
            printer.sendStyleCommand((byte) 0);
            printer.sendAlignCommand((byte) 0);

            if (1 == paperWidth) {
                printer.writeText("--------------------------------------------\n");
            } else {
                printer.writeText("------------------------------\n");
            }

            printer.writeText("账单编号: ");
            // orderNo and waiter are written unconditionally, unlike the three contact fields
            // below, which are skipped when null.
            printer.writeText(this.orderNo);

            printer.writeText("\n服务员: ");
            printer.writeText(this.waiter);
            printer.writeText("\n");

            if (contactName != null) {
                printer.writeText("联系人: ");
                printer.writeText(contactName);
                printer.writeText("\n");
            }

            if (phone != null) {
                printer.writeText("电话: ");
                printer.writeText(phone);
                printer.writeText("\n");
            }

            if (address != null) {
                printer.writeText("地址: ");
                printer.writeText(address);
                printer.writeText("\n");
            }

            printer.writeText("下单时间：");
            // Only the time of day of createTime is printed.
            printer.writeText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(this.createTime));
            printer.writeText("\n");
            printer.sendStyleCommand((byte) 0);
            printer.sendAlignCommand((byte) 2);
            printer.writeText(String.format("\n%s\n", "示例餐饮系统"));
            printer.feedLines(3);
            printer.endJob();
            printer.isReady();
        }

        // Returns true both after a printed ticket and when the list was empty; failures surface
        // only as exceptions.
        return true;
    }
}
