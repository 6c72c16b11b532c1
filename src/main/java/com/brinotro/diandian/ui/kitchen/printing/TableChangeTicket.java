/*
 * Prints a table-change slip showing the source and target tables and the time of day, after the
 * same paper-out check the other tickets use.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.util.DeviceId;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class TableChangeTicket extends PrintTask {
    private final String jobId = DeviceId.newId();
    private final String toTable;
    private final String fromTable;
    private Date createTime;

    /**
     * The constructor takes the target table first, yet the slip prints the source first:
     * fromTable --> toTable.
     */
    public TableChangeTicket(String toTable, String fromTable, Date createTime) {
        this.toTable = toTable;
        this.fromTable = fromTable;
        this.createTime = createTime;
    }

    @Override
    public final int getType() {
        return TaskType.TABLE_CHANGE;
    }

    @Override
    public final String getJobId() {
        return jobId;
    }

    /**
     * The parameter map is not read, so there is no reprint line.
     */
    @Override
    public final boolean print(Printer printer, Map<String, Object> parameter) throws
            PrinterException, IOException {
        if (printer.isPaperOut()) {
            throw new PrinterException();
        }
        printer.beginJob();
        printer.sendAlignCommand((byte) 1);
        printer.sendStyleCommand((byte) 48);
        printer.writeText("换台单\n\n");
        printer.sendAlignCommand((byte) 0);
        printer.writeText(String.format("%s --> %s\n", fromTable, toTable));
        // Only the HH:mm:ss time of createTime is printed, followed by five fed lines.
        printer.writeText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(this.createTime));
        printer.writeText("\n");
        printer.feedLines(5);
        printer.endJob();
        printer.isReady();
        return true;
    }
}
