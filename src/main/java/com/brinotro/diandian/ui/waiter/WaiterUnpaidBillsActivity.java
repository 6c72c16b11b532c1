/*
 * Shows the open bills of one dining table as swipeable pages with a matching tab strip, and sends
 * the waiter on to ordering, adding items, checkout, switching tables and printing. refreshBills
 * reloads the bills from the app's DataManager and rebuilds every tab and fragment. It runs at
 * creation, every five seconds through a background Timer that posts to a main-thread Handler, and
 * after child activities return. currentIndex, the selected bill, is shared by the tab listeners,
 * the buttons and every result branch. Child activities report back through onActivityResult,
 * keyed by request code.
 */
package com.brinotro.diandian.ui.waiter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.adapter.FragmentListAdapter;
import com.brinotro.diandian.api.OrderResult;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.DiningTable;
import com.brinotro.diandian.model.ReceiptSettings;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.diandian.printing.receipt.PrintJob;
import com.brinotro.diandian.printing.receipt.PrintUtils;
import com.brinotro.diandian.printing.receipt.ReceiptWriter;
import com.brinotro.diandian.setting.SettingsStore;
import com.brinotro.diandian.task.SyncTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.ui.AskPrintDialog;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the add-foods button and, for user type 3 only, the checkout
 * button.
 */
public class WaiterUnpaidBillsActivity extends FragmentActivity implements OnClickListener {
  /**
   * Its name decides which bills are loaded. It comes from the "Dinningtable" extra and is
   * replaced after a successful table switch.
   */
  DiningTable table;
  private ViewPager viewPager;
  private ArrayList<TextView> tabViews;
  /**
   * refreshBills clamps this to 0..bills.size()-1 whenever bills exist, so later lookups through
   * getBill normally hit a real bill.
   */
  private int currentIndex = 0;

  private HorizontalScrollView tabsScrollView;

  private DataManager dataStore;
  /**
   * Holds the target table while the asynchronous switch runs. The callback copies it into table
   * only on success and clears it in every type-5 outcome.
   */
  private DiningTable pendingTable;

  /**
   * Replaced with a fresh list on each refresh and null until the first refreshBills call in
   * onCreate.
   */
  private List<CachedOrder> bills;
  
  /**
   * Item names from the latest menu or add-items result. They are handed to automatic printing.
   */
  private String[] items;

  /**
   * Daemon timer, created with true. It is cancelled in both finish and onDestroy, so whichever
   * runs first stops the polling.
   */
  private Timer refreshTimer;

  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_waiter_unpaid_bills);

    getActionBar().setHomeButtonEnabled(true);
    super.onCreate(savedInstanceState);

    MyApp app = (MyApp) getApplication();
    dataStore = app.dataStore;

    // Reload the bill list every five seconds
    refreshTimer = new Timer(true);
    // Timer tasks run off the UI thread, so this only posts a message. The view rebuild then
    // happens on the main thread in handler. First run is after 5000 ms, then every 5000 ms.
    refreshTimer.schedule(new TimerTask() {
      public void run() {
        postRefresh();
      }
    }, 5000, 5000);

    Intent intent = getIntent();
    // The extra key must match the one other activities use; openMenu and the add-foods button
    // pass the table under the same key.
    table = (DiningTable) intent.getSerializableExtra("Dinningtable");
    setTitle(table.name);
    
    Button btnCheckOut = (Button) findViewById(R.id.btn_check_out);
    // Only user type 3 gets the real checkout path. Other types see a gray button whose click
    // shows an alert that a cashier must check out.
    if (dataStore.getIntPref("UserType", -1) == 3) {
      btnCheckOut.setOnClickListener(WaiterUnpaidBillsActivity.this);
    } else {
      btnCheckOut.setBackgroundResource(R.drawable.selector_gray_button);
      btnCheckOut.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          DialogUtils.showAlert(WaiterUnpaidBillsActivity.this, android.R.string.dialog_alert_title,
              R.string.hint_must_cashier_checkout, new DialogInterface.OnClickListener() {
                // Empty listener; the alert button just dismisses the dialog.
                public void onClick(DialogInterface dialog, int which) {
                }
              }).show();
        }
      });
    }

    findViewById(R.id.btn_add_foods).setOnClickListener(this);

    // Bills must be loaded before the size check. A table with no bills goes straight to the menu
    // so a first bill can be created.
    refreshBills();
    if (bills.size() == 0) {
      openMenu();
    }
  }

  @Override
  public void finish() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }

    // Tells the caller whether the table is now empty: RESULT_OK for no bills or never loaded,
    // RESULT_CANCELED when bills remain.
    if (bills == null || bills.size() == 0) {
      setResult(Activity.RESULT_OK);
    } else {
      setResult(Activity.RESULT_CANCELED);
    }

    super.finish();
  }

  @Override
  protected void onDestroy() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_ID_ADD_BILL:
        openMenu();
        break;

      case MENU_ID_SWITCH_TABLE:
        // Switching needs a bill to move, so an empty list only shows a toast instead of opening
        // the table chooser.
        if (bills != null && bills.size() == 0) {
          ToastUtil.show(WaiterUnpaidBillsActivity.this, "当前没有账单，操作取消");
        } else {
          Intent chooseTable = new Intent(this, WaiterSwitchTableActivity.class);
          startActivityForResult(chooseTable, REQUEST_CODE_CHOOSE_TABLE);
        }
        break;

      case MENU_ID_PRINT_BILL:
        showPrintDialog();
        break;

      case android.R.id.home:
        finish();
        break;
    }
    // Returns false for every item, including the ones handled above.
    return false;
  }

  @SuppressLint("NewApi")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem printBill = menu.add(Menu.NONE, MENU_ID_PRINT_BILL, Menu.NONE, "打印");
    printBill.setIcon(R.drawable.ic_printer);
    printBill.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // The submenu uses id 1, which stays clear of the item ids 2 to 4 matched in
    // onOptionsItemSelected.
    SubMenu sub = menu.addSubMenu(Menu.NONE, 1, Menu.NONE, "更多");
    sub.setIcon(R.drawable.ic_more);
    sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    sub.add(Menu.NONE, MENU_ID_ADD_BILL, Menu.NONE, "添加账单");
    sub.add(Menu.NONE, MENU_ID_SWITCH_TABLE, Menu.NONE, "更换餐桌");

    return true;
  }

  private void openMenu() {
    Intent menuIntent = new Intent(WaiterUnpaidBillsActivity.this, WaiterMenuActivity.class);
    menuIntent.putExtra("Dinningtable", table);
    startActivityForResult(menuIntent, REQUEST_CODE_OPEN_MENU);
  }

  /**
   * Request codes tell onActivityResult which child activity returned; each must be unique among
   * the five.
   */
  private static final int REQUEST_CODE_OPEN_MENU = 1023;
  private static final int REQUEST_CODE_ADD_ITEMS = 1024;
  private static final int REQUEST_CODE_CHECKOUT = 1026;
  private static final int REQUEST_CODE_CHOOSE_TABLE = 1002;
  private static final int REQUEST_ASK_PRINT_BILL = 1025;

  private static final int MENU_ID_ADD_BILL = 2;
  private static final int MENU_ID_PRINT_BILL = 3;
  private static final int MENU_ID_SWITCH_TABLE = 4;

  /**
   * Each tab keeps its own position. A click only moves the pager, and the page listener set in
   * refreshBills then recolors the tabs.
   */
  private final class TabClickListener implements OnClickListener {
    private int position = 0;

    public TabClickListener(int i) {
      position = i;
    }

    public void onClick(View v) {
      viewPager.setCurrentItem(position);
    }
  }

  @SuppressLint("HandlerLeak")
  final Handler handler = new Handler() {
    @Override
    public final void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          refreshBills();
          break;
      }
      super.handleMessage(msg);
    }
  };
  

  /**
   * Called from the timer thread, which must not touch views. It forwards the work as message 1.
   */
  public final void postRefresh() {
    Message msg = new Message();
    msg.what = 1;
    handler.sendMessage(msg);
  }

  private void showPrintDialog() {
    // Nothing to print without bills, so no printer prompt is shown.
    if (bills.size() <= 0) {
      return;
    }

    Intent ask = new Intent(this, AskPrintDialog.class);
    // A previously saved waiter printer is passed so the dialog can preselect it.
    PrinterConfig defPrinter = PrintUtils.findPrinterConfig(dataStore, "waiter_default_printer");
    if (defPrinter != null) {
      ask.putExtra("default_printer", defPrinter);
    }

    ask.putExtra("checkbox_text", getResources().getString(com.brinotro.diandian.R.string.waiter_printer_auto_print));

    startActivityForResult(ask, REQUEST_ASK_PRINT_BILL);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_CHOOSE_TABLE:
        // Moves the selected bill to the chosen table through SyncTask. The refreshBills just
        // below runs before the task answers, and the callback refreshes again on success.
        if (Activity.RESULT_OK == resultCode && data != null) {
          DiningTable table = (DiningTable) data.getSerializableExtra("Dinningtable");
          if (table != null) {
            pendingTable = table;
            CachedOrder bill = getBill(currentIndex);
            if (bill != null) {
              SyncTask task = new SyncTask(WaiterUnpaidBillsActivity.this, new SwitchTableCallback(
                  WaiterUnpaidBillsActivity.this));
              task.switchTable(bill.id, pendingTable.name);
            }
          }

          refreshBills();
        }
        break;

      case REQUEST_CODE_OPEN_MENU:
        if (Activity.RESULT_OK == resultCode && data != null) {
          // The preference defaults to 1, so the first-submit hint appears once, then the flag is
          // stored as 0.
          int isFirst = dataStore.getIntPref("first_submit_order", 1);
          if (isFirst != 0) {
            dataStore.saveIntPref("first_submit_order", 0);
            DialogUtils.showAlert(this, android.R.string.dialog_alert_title, R.string.waiter_hint_first_submit, null)
                .show();
          }

          String billId = data.getStringExtra("BillID");
          items = data.getStringArrayExtra("Items");
          if(billId != null) {
            printBillItems(billId, items);
          }
          // Points at the slot after the old last bill. Example: with 2 bills it becomes 2, the
          // third tab once the refresh loads 3. If the count did not grow, refreshBills clamps it
          // back to 1.
          currentIndex = bills.size();
          refreshBills();
        }
        break;

      case REQUEST_CODE_ADD_ITEMS:
        if (Activity.RESULT_OK == resultCode && data != null) {
          String billId = data.getStringExtra("BillID");
          items = data.getStringArrayExtra("Items");
          if (billId != null) {
            printBillItems(billId, items);
          }
          refreshBills();
        }
        break;

      case REQUEST_ASK_PRINT_BILL:
        if (Activity.RESULT_OK == resultCode) {
          PrinterConfig printer = AskPrintDialog.getPrinterExtra(data);
          // Ticking the box turns on automatic printing for later submissions; the chosen printer
          // becomes the saved default either way.
          if (data.getBooleanExtra("checked", false)) {
            new SettingsStore(this).setAutoPrintBill(true);
          }

          PrintUtils.savePrinterConfig(dataStore, "waiter_default_printer", printer);

          CachedOrder bill = getBill(currentIndex);
          if (bill != null) {
            // Prints the whole current bill: null items and no delay.
            printBill(printer, bill, null, 0);
          }
        }
        break;

      case REQUEST_CODE_CHECKOUT:
        refreshBills();
        break;
    }

    // After any returning child, an empty table closes this screen, and finish then reports
    // RESULT_OK.
    if (bills.size() <= 0) {
      finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Returns null instead of throwing for an out-of-range index or an unloaded list, so callers
   * only need a null check.
   */
  public final CachedOrder getBill(int i) {
    try {
      return bills.get(i);
    } catch (Exception e) {
      return null;
    }
  }

  private TextView getTabView(int tabIndex) {
    try {
      return tabViews.get(tabIndex);
    } catch (Exception e) {
      return null;
    }
  }

  public final void refreshBills() {
    String tableName = table.name;

    setTitle(tableName);
    // This special table name loads all open bills except takeout ones rather than filtering by
    // table name.
    if(tableName.equals("序号下单")) {
      bills = dataStore.getOpenBillsExcludingTakeout();
    } else {
      bills = dataStore.getOpenBillsByTable(tableName);
    }

    tabsScrollView = (HorizontalScrollView) this.findViewById(R.id.tabs_scrollView);

    viewPager = (ViewPager) findViewById(R.id.vPager);
    // Each refresh clears the pager and tab strip and builds new tab views and fragments, one per
    // bill, so earlier tab references go stale.
    viewPager.removeAllViews();
    tabViews = new ArrayList<TextView>();

    LinearLayout tabsContentContainer = (LinearLayout) findViewById(R.id.tabs_content);
    tabsContentContainer.removeAllViews();
    LinearLayout.LayoutParams tabViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    tabViewLayoutParams.setMargins(10, 0, 10, 0);

    if (bills.size() > 0) {
      ArrayList<Fragment> fragments = new ArrayList<Fragment>();
      for (int i = 0; i < bills.size(); i++) {
        TextView tv = new TextView(this);
        tv.setText("账单" + (i + 1));
        tv.setTextSize(18);
        tv.setTextColor(Color.GRAY);
        tv.setOnClickListener(new TabClickListener(i));

        tabViews.add(tv);
        tabsContentContainer.addView(tv, tabViewLayoutParams);

        // ===== Fragment =====
        Fragment fragment = new UnpaidBillsFragment();
        Bundle data = new Bundle();
        // Each fragment receives only its position under "billIndex", matching the order of bills
        // and tabs built here.
        data.putInt("billIndex", i);
        fragment.setArguments(data);
        fragments.add(fragment);
      }

      viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), fragments));

      // Clamps the selection after the list shrinks or grows. Example: index 3 with 2 bills
      // becomes 1.
      if (currentIndex > bills.size() - 1) {
        currentIndex = bills.size() - 1;
      }
      if (currentIndex < 0) {
        currentIndex = 0;
      }

      viewPager.setCurrentItem(currentIndex);
      TextView tabView = getTabView(currentIndex);
      if (tabView != null) {
        tabView.setTextColor(Color.BLACK);
      }

      // Grays the tab at the old currentIndex and blackens the new one. currentIndex changes only
      // when the old tab exists, which holds whenever bills exist, because the clamp above kept it
      // in range.
      viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {
          TextView currentView = getTabView(currentIndex);
          if (currentView != null) {
            currentView.setTextColor(Color.GRAY);
            currentView = getTabView(position);
            if (currentView != null) {
              currentView.setTextColor(Color.BLACK);
            }
            currentIndex = position;
          }
          currentView = getTabView(position);
          if (currentView != null) {
            // Scrolls the tab strip to the tab's x position in the strip so the selected tab stays
            // in view.
            tabsScrollView.scrollTo(currentView.getLeft(), 0);
          }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }
      });
      setBillsVisible(true);
    } else {
      setBillsVisible(false);
    }
  }

  /**
   * Switches between the no-bills message and the bill pager layout.
   */
  private void setBillsVisible(boolean visible) {
    if (visible) {
      findViewById(R.id.txt_no_bills).setVisibility(View.GONE);
      findViewById(R.id.layout_unpaid_bills).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.txt_no_bills).setVisibility(View.VISIBLE);
      findViewById(R.id.layout_unpaid_bills).setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_add_foods:
        Intent intent = new Intent(WaiterUnpaidBillsActivity.this, WaiterMenuActivity.class);
        // Adds items only when both the selected bill and its tab exist. The tab label is passed
        // as the bill name.
        CachedOrder bill = getBill(currentIndex);
        if (bill != null) {
          TextView view = getTabView(currentIndex);
          if (view != null) {
            intent.putExtra("billName", view.getText().toString());
            intent.putExtra("UnpaidBill", bill);
            intent.putExtra("Dinningtable", table);
            startActivityForResult(intent, REQUEST_CODE_ADD_ITEMS);
          }
        }
        break;

      case R.id.btn_check_out:
        // Starts checkout for the bill id at currentIndex; the return path refreshes the list.
        Intent passIntent = new Intent(WaiterUnpaidBillsActivity.this, WaiterCheckOutActivity.class);
        passIntent.putExtra("billID", this.getBill(currentIndex).id);
        startActivityForResult(passIntent, REQUEST_CODE_CHECKOUT);
        break;
    }
  }

  /**
   * Completes a table switch. Only result type 5 is handled; any other type is ignored.
   */
  private final class SwitchTableCallback extends TaskCallback {

    public SwitchTableCallback(Context ctx) {
      super(ctx);
    }

    @Override
    public final void handleResult(int type, Object resultObject) {
      if (5 == type) {
        OrderResult result = (OrderResult) resultObject;
        // Code 0 commits the new table and reloads bills under its name. Other codes show the
        // server message, and a null result shows a network error.
        if (result != null && result.code == 0) {
          table = pendingTable;
          pendingTable = null;
          refreshBills();
          ToastUtil.show(WaiterUnpaidBillsActivity.this, "已更换餐桌");
        } else {
          pendingTable = null;
          if (result != null) {
            ToastUtil.showError(WaiterUnpaidBillsActivity.this, result.message);
          } else {
            ToastUtil.showError(WaiterUnpaidBillsActivity.this, R.string.hint_network_error);
          }
        }
      }
    }
  }

  /**
   * Prints only when auto-print is enabled and a default waiter printer is saved. The bill is
   * re-read from the store by id, so a missing bill prints nothing.
   */
  private void printBillItems(String billId, String[] items) {
    if (new SettingsStore(this).isAutoPrintBill()) {
      DataManager ds = ((MyApp) getApplication()).dataStore;
      PrinterConfig printerConfig = PrintUtils.findPrinterConfig(ds, "waiter_default_printer");
      if (printerConfig != null) {
        CachedOrder bill = ds.getOpenBill(billId);
        if (bill != null) {
          // Waits 3000 ms before printing the submitted items.
          printBill(printerConfig, bill, items, 3000);
        }
      }
    }
  }

  private void printBill(PrinterConfig printerConfig, final CachedOrder bill, final String[] items, int delay) {
    // The job runs through PrintJob with the given delay. onReselect reopens the printer dialog so
    // another printer can be chosen.
    PrintJob.printAsync(this, printerConfig, delay, new PrintJob.PrintCallback() {

      public void onReselect() {
        showPrintDialog();
      }

      public void performPrint(Printer printer) throws PrinterException, IOException {
        List<SyncRecord> records = dataStore.loadMiscByType(3);
        ReceiptSettings settings = null;
        // The first stored record of type 3, if any, supplies the receipt settings; with none,
        // null settings are passed to ReceiptWriter.
        if (records.size() > 0) {
          settings = ReceiptSettings.fromRecord(records.get(0));
        }
        ReceiptWriter.printMenu(printer, bill, items, settings);
      }

    });
  }

}
