/*
 * Prints a reminder ticket for one bill item on a kitchen printer. PrintManager routes it to the
 * printer mapped to that item's menu category. It is Serializable so a pending ticket can be
 * stored and later restored, and the stored row is deleted by job id once the ticket prints.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.util.DeviceId;
import com.brinotro.util.NumberUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class DishTicketTask extends PrintTask implements Serializable {
    private final String footer;
    /**
     * Generated once per instance and returned as the job id, which is the key of the stored row
     * that PrintManager deletes after a successful print.
     */
    private final String taskId = DeviceId.newId();
    final CachedOrder.BillItem item;

    public DishTicketTask(String footer, CachedOrder.BillItem billItem) {
        this.footer = footer;
        item = billItem;
    }

    @Override
    public final String getJobId() {
        return taskId;
    }

    @Override
    public final boolean print(Printer printer, Map<String, Object> map) throws PrinterException, IOException {
        // A true isPaperOut() aborts with PrinterException, which the worker reports as
        // printer_error_nopaper and retries.
        if (printer.isPaperOut()) {
            throw new PrinterException();
        } else {
            printer.beginJob();
            // The heading is written with alignment 1 and style 48, and alignment is set back to 0
            // before the item line.
            printer.sendAlignCommand((byte) 1);
            printer.sendStyleCommand((byte) 48);
            printer.writeText("催菜单" + "\n\n");
            printer.sendAlignCommand((byte) 0);
            String remark = item.remark;
            // With a remark the line reads name(remark) x amount unit. The amount is first
            // formatted to two decimals (1.5 becomes "1.50") and that string is then passed
            // through stripTrailingZeros.
            if (remark != null) {
                printer.writeText(String.format("%s(%s) x %s%s" + "\n\n", item.getDisplayName(), remark, NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount)), item.unit));
            } else {
                printer.writeText(String.format("%s x %s%s" + "\n\n", item.getDisplayName(), NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount)), item.unit));
            }
            List<CachedOrder.Garnish> garnishes = item.garnishes;
            // Garnishes go in braces on one line, each written as name x amount followed by two
            // spaces. A null or empty list prints nothing, not even the braces.
            if (garnishes != null && garnishes.size() > 0) {
                printer.writeText("{");
                for (CachedOrder.Garnish garnish : garnishes) {
                    printer.writeText(String.format("%s x %s  ", garnish.name, NumberUtils.stripTrailingZeros(String.format("%.2f", garnish.amount))));
                }
                printer.writeText("}" + "\n\n");
            }
            printer.writeText(footer);
            printer.writeText("\n");
            printer.feedLines(5);
            printer.endJob();
            printer.isReady();
            return true;
        }
    }

    @Override
    public final int getType() {
        return TaskType.DISH;
    }
}
