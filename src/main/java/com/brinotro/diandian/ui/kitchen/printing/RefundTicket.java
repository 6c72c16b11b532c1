/*
 * Prints a refund slip for one bill item: a title, the item with its remark and the refunded
 * quantity, its garnishes, the table and the time. The quantity comes from refundAmount rather
 * than item.amount, and no price is printed. The parameter map is ignored, so no reprint line
 * appears.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.util.DeviceId;
import com.brinotro.util.NumberUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RefundTicket extends PrintTask implements Serializable {
    private final String jobId = DeviceId.newId();
    private final String tableName;
    private final Date createTime;
    final CachedOrder.BillItem item;
    /**
     * Printed in place of the item's own amount, formatted with two decimals and passed through
     * NumberUtils.stripTrailingZeros.
     */
    private final double refundAmount;

    public RefundTicket(String tableName, Date createTime, CachedOrder.BillItem item,
                        double refundAmount) {
        this.tableName = tableName;
        this.createTime = createTime;
        this.item = item;
        this.refundAmount = refundAmount;
    }

    @Override
    public final int getType() {
        return TaskType.REFUND;
    }

    @Override
    public final String getJobId() {
        return jobId;
    }

    @Override
    public final boolean print(Printer printer, Map<String, Object> parameter) throws
            PrinterException, IOException {
        // Checked before beginJob, so a printer that is out of paper raises PrinterException
        // without receiving a partial slip.
        if (printer.isPaperOut()) {
            throw new PrinterException();
        }
        printer.beginJob();
        printer.sendAlignCommand((byte) 1);
        printer.sendStyleCommand((byte) 48);
        printer.writeText("退菜单\n\n");
        printer.sendAlignCommand((byte) 0);
        String description;
        final String remark = item.remark;
        if (remark != null) {
            description = String.format("%s(%s) x %s%s\n\n", item.getDisplayName(), remark,
                    NumberUtils.stripTrailingZeros(String.format("%.2f", refundAmount)),
                    item.unit);
        } else {
            description = String.format("%s x %s%s\n\n", item.getDisplayName(),
                    NumberUtils.stripTrailingZeros(String.format("%.2f", refundAmount)), item.unit);
        }
        printer.writeText(description);
        List<CachedOrder.Garnish> garnishes = item.garnishes;
        // Garnishes appear by name and amount only, inside braces, each followed by two spaces; a
        // null or empty list prints nothing.
        if (garnishes != null && garnishes.size() > 0) {
            printer.writeText("{");
            for (CachedOrder.Garnish garnish : garnishes) {
                printer.writeText(String.format("%s x %s  ", garnish.name,
                        NumberUtils.stripTrailingZeros(String.format("%.2f", garnish.amount))));
            }
            printer.writeText("}\n\n");
        }
        printer.writeText(this.tableName);
        printer.writeText("\n");
        printer.writeText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(this.createTime) + "\n");
        // Five lines are fed here, against three on the item ticket.
        printer.feedLines(5);
        printer.endJob();
        printer.isReady();
        return true;
    }
}
