package com.brinotro.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date ranges of the reports.
 */
public final class DateUtils {

    /** 1 January of year, 00:00:00.000. */
    public static Date startOfYear(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.JANUARY, 1);
        return c.getTime();
    }

    /** 31 December of year, 23:59:59.999. */
    public static Date endOfYear(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year + 1, Calendar.JANUARY, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }
}
