/*
 * Runs a print job off the UI thread while a spinner dialog is shown, and offers recovery choices
 * when it fails. printAsync can wait first, then opens a printer through PrintUtils.createPrinter,
 * hands it to the caller's PrintCallback.performPrint and resets it afterwards. The spinner is
 * dismissed on the UI thread whatever the outcome. An IOException, including a printer that cannot
 * be opened, or a PrinterException becomes a message naming config.name, shown in an alert built
 * by ShowNotifyDialog on the UI thread. Retry starts printAsync again with the same arguments, and
 * reselect calls PrintCallback.onReselect.
 */
package com.brinotro.diandian.printing.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.brinotro.diandian.R;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printer.PrinterException;

import java.io.IOException;

public final class PrintJob {

  public interface PrintCallback {

    /**
     * Perform actual printing operations.
     *
     * @param printer The printer opened.
     * @throws PrinterException If there is not enough paper.
     * @throws IOException If an error occurred during I/O.
     */
    void performPrint(Printer printer)
        throws PrinterException, IOException;

    /**
     * The user chooses another printer to print.
     */
    void onReselect();
  }

  public static void printAsync(final Activity activity, final PrinterConfig config,
      final long delayMillis, final PrintCallback callback) {

    // The back key can cancel the spinner but a touch outside cannot; cancelling only hides it,
    // and the print thread keeps running.
    final ProgressDialog dialog = new ProgressDialog(activity);
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(true);
    dialog.setMessage("正在打印");
    dialog.show();

    new Thread(new Runnable() {
      @Override
      public void run() {
        String msg = null;
        try {
          // An interrupt only ends the wait early, and the print still goes ahead.
          if (delayMillis > 0) {
            try {
              Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
              // ignore
            }
          }
          Printer printer = PrintUtils.createPrinter(activity, config);
          // A printer that cannot be connected gets the same I/O error message as a failed write.
          if (printer == null) {
            throw new IOException();
          }
          try {
            callback.performPrint(printer);
          } finally {
            // reset is called whether performPrint returns or throws, and it runs before the
            // exception reaches the handlers below.
            printer.reset();
          }
          // Only a failed print goes on to the error dialog.
          return;
        } catch (IOException e) {
          e.printStackTrace();
          msg = activity.getResources().getString(R.string.printer_error_ioexception, config.name);
        } catch (PrinterException e) {
          e.printStackTrace();
          msg = activity.getResources().getString(R.string.printer_error_nopaper, config.name);
        } finally {
          // This finally also runs on the success path, so the spinner is dismissed every time;
          // isShowing skips a dialog the user already cancelled.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (dialog.isShowing()) {
                dialog.dismiss();
              }
            }
          });
        }
        final String message = msg;
        // No alert is posted once the activity is finishing.
        if (!activity.isFinishing()) {
          DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Each retry creates a new spinner and thread, and applies the same delay again.
              printAsync(activity, config, delayMillis, callback);
            }
          };
          activity.runOnUiThread(new ShowNotifyDialog(activity, message,
              callback, retryListener));
        }
      }
    }).start();
  }

  private static class ShowNotifyDialog implements Runnable {

    private final Activity activity;
    private final String message;
    private final PrintCallback callback;
    private final DialogInterface.OnClickListener listener;

    ShowNotifyDialog(Activity activity, String message, PrintCallback callback,
        DialogInterface.OnClickListener listener) {
      this.activity = activity;
      this.message = message;
      this.callback = callback;
      this.listener = listener;
    }

    public void run() {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("打印失败");
      builder.setMessage(message);
      // With a null callback the alert has only a title and a message, and no buttons.
      if (callback != null) {
        builder.setPositiveButton("重试", listener);
        builder.setNeutralButton("重选打印机", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (callback != null) {
              callback.onReselect();
            }
          }
        });
        // The cancel button and back-press handlers are empty, so both just close the alert.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
          }
        });
      }
      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }
}
