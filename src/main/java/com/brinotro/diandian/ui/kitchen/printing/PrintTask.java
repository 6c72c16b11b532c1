package com.brinotro.diandian.ui.kitchen.printing;

import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * A job for one kitchen printer. Tasks are kept in table PrintTask as Java-serialized blobs.
 */
public abstract class PrintTask implements Serializable {

    /**
     * Task types, from 1.
     */
    public static final class TaskType {
        public static final int ORDER = 1;
        public static final int MENU = 2;
        public static final int ITEM = 3;
        public static final int REFUND = 4;
        public static final int DISH = 5;
        public static final int TABLE_CHANGE = 6;
        public static final int DEFAULT_PRINTER = 7;
        public static final int ORDER_SLIP = 8;
    }

    public boolean cancelled;

    public boolean alreadyPrinted;

    public abstract int getType();

    public abstract String getJobId();

    public abstract boolean print(Printer printer, Map<String, Object> parameter) throws PrinterException, IOException;
}
