package com.brinotro.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Alert dialogs. The show... builders return the dialog unshown; showSessionTimeout and
 * showNetworkError show theirs at once.
 */
public final class DialogUtils {

    /**
     * A message with an OK button.
     */
    public static AlertDialog showMessage(String title, String message, Context context) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * A view with OK and cancel buttons; both reach listener.
     */
    public static AlertDialog showViewDialog(String title, View view, Context context,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create();
    }

    /**
     * A message with OK (positive) and cancel (negative) buttons; both reach listener.
     */
    public static AlertDialog showMessageDialog(String title, String message, Context context,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create();
    }

    /**
     * A message from resources with an OK button that reaches listener (may be null).
     */
    public static AlertDialog showAlert(Context context, int title, int message,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).create();
    }

    /**
     * Marks the dialog as showing or not. A button press closes an AlertDialog only while it is
     * marked showing, so false keeps it open after the press and true lets it close again.
     */
    public static void setShowing(DialogInterface dialog, boolean showing) {
        try {
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, showing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSessionTimeout(Context context) {
        showMessage("提示", "登录已过期，请重新登录", context).show();
    }

    public static void showNetworkError(Context context) {
        showMessage("提示", "网络连接失败，请检查网络后重试", context).show();
    }
}
