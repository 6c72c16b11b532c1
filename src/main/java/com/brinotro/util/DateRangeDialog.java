package com.brinotro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Asks for a first and a last day; OK hands both to the listener as "yyyy-MM-dd".
 */
public final class DateRangeDialog {

    public interface DateRangeListener {
        void onDatesSelected(String begin, String end);
    }

    private final Context context;
    private final DateRangeListener listener;

    public DateRangeDialog(Context context, DateRangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker begin = new DatePicker(context);
        final DatePicker end = new DatePicker(context);
        begin.setCalendarViewShown(false);
        end.setCalendarViewShown(false);
        layout.addView(begin);
        layout.addView(end);
        new AlertDialog.Builder(context).setTitle("选择日期").setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDatesSelected(format(begin), format(end));
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private static String format(DatePicker picker) {
        return String.format(Locale.CHINA, "%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1,
                picker.getDayOfMonth());
    }
}
