/*
 * Prints a kitchen ticket for a single bill item: an optional reprint line, the item with its
 * remark, quantity and unit, its garnishes, the table, a computed price and the order time. print
 * reads the retry count from the parameter map and refuses to start on a paper-out printer. It
 * then writes all output between beginJob and endJob and reports true when it returns normally.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.util.NumberUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single-item ticket. Like KitchenMenuTicket it has no job id and exposes orderId and item.
 */
public final class ItemTicket extends PrintTask {
    public final String orderId;
    private final String tableName;
    private final Date createTime;
    public final CachedOrder.BillItem item;

    public ItemTicket(String orderId, String tableName, Date createTime,
                      CachedOrder.BillItem item) {
        this.orderId = orderId;
        this.tableName = tableName;
        this.createTime = createTime;
        this.item = item;
    }

    @Override
    public final int getType() {
        return TaskType.ITEM;
    }

    @Override
    public final String getJobId() {
        return null;
    }

    @Override
    public final boolean print(Printer printer, Map<String, Object> parameter) throws
            PrinterException, IOException {
        // The map must be non-null; a missing try_print_times entry counts as 0, which leaves out
        // the reprint line.
        Integer tryTimes = (Integer) parameter.get("try_print_times");
        final int tryPrintTimes = tryTimes != null ? tryTimes : 0;
        // Checked before beginJob, so a printer that is out of paper gets no partial job, and the
        // caller gets a PrinterException rather than false.
        if (printer.isPaperOut()) {
            throw new PrinterException();
        }
        printer.beginJob();
        printer.sendAlignCommand((byte) 0);
        printer.sendStyleCommand((byte) 48);
        if (tryPrintTimes > 0) {
            printer.writeText(String.format("(第%d次补打)\n", tryPrintTimes));
        }
        final String remark = item.remark;
        String description = item.getDisplayName();
        if (remark != null) {
            description = String.format("%s(%s) x %s%s\n", description, remark,
                    NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount)),
                    item.unit);
        } else {
            description = String.format("%s x %s%s\n", description,
                    NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount)),
                    item.unit);
        }
        printer.writeText(description);
        double added = 0.0;
        List<CachedOrder.Garnish> garnishes = item.garnishes;
        if (garnishes != null && garnishes.size() > 0) {
            printer.writeText("配菜：{");
            for (CachedOrder.Garnish garnish : garnishes) {
                // Summed over every garnish as price times amount; it stays 0.0 when the list is
                // null or empty.
                added += garnish.price * garnish.amount;
                printer.writeText(String.format("%s x %s  ", garnish.name,
                        NumberUtils.stripTrailingZeros(String.format("%.2f", garnish.amount))));
            }
            printer.writeText("}\n");
        }
        printer.writeText(String.format("(%s)\n", tableName));

        final double itemPrice;
        // With inputAmount the garnishes are charged once, otherwise once per unit. For example,
        // price 10, amount 2 and one garnish at 3 x 1 give 3 + 20 = 23.0 in the first case and (3
        // + 10) x 2 = 26.0 in the second.
        if (item.inputAmount) {
            itemPrice = added + item.price * item.amount;
        } else {
            itemPrice = (added + item.price) * item.amount;
        }
        printer.writeText(String.format("%.1f元  ", itemPrice));

        printer.writeText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(this.createTime) + "\n");
        printer.feedLines(3);
        printer.endJob();
        printer.isReady();
        return true;
    }
}
