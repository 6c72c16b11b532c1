/*
 * Shows one client order passed in the ClientOrder extra and lets the user reject it with a
 * reason, hand it to WeiXinClientOrderSubmitActivity, call the customer or print a receipt.
 * onCreate parses the order's JSON detail once to fill the header, the customer fields and one row
 * per set meal and item. Printing goes from askPrint to AskPrintDialog (request 101).
 * onActivityResult then runs PrintJob.printAsync, whose callback writes the receipt, and
 * onReselect loops back to askPrint. A successful submit (request 100) or a successful reject sets
 * RESULT_OK and finishes.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.ContactInfo;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.model.ReceiptSettings;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.diandian.printing.receipt.PrintJob;
import com.brinotro.diandian.printing.receipt.PrintUtils;
import com.brinotro.diandian.printing.receipt.ReceiptWriter;
import com.brinotro.diandian.task.ClientOrderTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.ui.AskPrintDialog;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

public class WeiXinOrderInfoActivity extends Activity implements View.OnClickListener {

    /**
     * Static: built by the first onCreate that finds it null, then kept for later instances of
     * this activity.
     */
    private static BitmapCache imageCache;
    private TextView tableNameView;
    private TextView orderTimeView;
    private TextView expectTimeView;
    private TextView remarkView;
    private TextView customNameView;
    private TextView customPhoneView;
    private TextView customAddressView;
    private LinearLayout menusLayout;
    /**
     * Set from the intent in onCreate and read by the reject, confirm and print paths.
     */
    OrderRecord clientOrder; // client's order
    LocalCacheStore dataStore;

    /**
     * Preselects the printer stored under waiter_default_printer when one is found. The dialog's
     * answer comes back through onActivityResult with request code 101.
     */
    final void askPrint() {
        Intent intent = new Intent(this, AskPrintDialog.class);
        PrinterConfig config = PrintUtils.findPrinterConfig(dataStore, "waiter_default_printer");
        if (config != null) {
            intent.putExtra("default_printer", config);
        }
        startActivityForResult(intent, 101);
    }

    /**
     * Inflates one row into menusLayout. The amount is formatted with %.2f through NumberUtils,
     * and the price text is the formatted price, a slash, then memo as the unit.
     */
    private void addOrderRow(LinearLayout menusLayout, String title, double price,
                             double amount, String memo) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.waiter_order_list_item,
                menusLayout, false);
        TextView txtTitle = (TextView) layout.findViewById(R.id.title);
        TextView txtAmount = (TextView) layout.findViewById(R.id.amount);
        TextView txtPrice = (TextView) layout.findViewById(R.id.price);

        txtTitle.setText(title);
        txtAmount.setText(NumberUtils.format(amount, "%.2f", true, null));
        txtPrice.setText(String.format("%s/%s", NumberUtils.format(price, "%.2f", true, null), memo));

        menusLayout.addView(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        switch (requestCode) {
            case 100:
                // The submit screen returned OK, so this screen passes RESULT_OK on to its own
                // caller and closes.
                if (Activity.RESULT_OK == resultCode) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 101:
                if (Activity.RESULT_OK == resultCode) {
                    if (null != intent) {
                        // Copies the printer and order into finals because performPrint runs
                        // later, from PrintJob's callback.
                        final PrinterConfig config = AskPrintDialog.getPrinterExtra(intent);
                        final OrderRecord order = clientOrder;

                        if (config != null) {
                            PrintJob.printAsync(this, config, 0L, new PrintJob.PrintCallback() {
                                @Override
                                public final void performPrint(final Printer printer)
                                        throws PrinterException, IOException {
                                    // The restaurant name and receipt settings are read inside
                                    // performPrint, so each print attempt reads the store afresh.
                                    Restaurant restaurant = dataStore.getRestaurant();
                                    String restaurantName = restaurant != null ? restaurant.name : null;

                                    ReceiptSettings receiptSettings = null;

                                    // Only the first record of type 3 supplies the header and
                                    // footer text. With none, the receipt header and footer are
                                    // skipped.
                                    List<SyncRecord> recs = dataStore.loadMiscByType(3);
                                    if (recs.size() > 0) {
                                        receiptSettings = ReceiptSettings.fromRecord(recs.get(0));
                                    }

                                    Resources res = getResources();
                                    int paperSize = printer.getConfig().paperSize;

                                    // Print order
                                    if (order != null) {
                                        // Parses the order detail again from its JSON. A null
                                        // result prints nothing, and beginJob is never called.
                                        OrderRecord.OrderDetail od = OrderRecord.OrderDetail.fromJson(order.data);
                                        if (od != null) {
                                            // Narrow-paper defaults: the name column spans 2
                                            // units, the header's price column 1, and the
                                            // separator line is 30 dashes.
                                            int maxCols = 2;
                                            int priceCols = 1;
                                            String breakLine = "------------------------------\n";
                                            // wider paper: longer line and wider columns
                                            if (paperSize == 1) {
                                                maxCols = 3;
                                                priceCols = 2;
                                                breakLine = "------------------------------------------------\n";
                                            }

                                            // beginJob comes before any output, and pulseDrawer is
                                            // sent ahead of the header on every receipt.
                                            printer.beginJob();
                                            printer.pulseDrawer();

                                            // RECEIPT HEADER
                                            if (receiptSettings != null)
                                                ReceiptWriter.writeStyledText(printer, receiptSettings.header);
                                            // The restaurant name is printed with style 48 and
                                            // align 1, followed by a blank line. Style goes back
                                            // to 0 before the title.
                                            if (restaurantName != null) {
                                                printer.sendStyleCommand((byte) 48);
                                                printer.sendAlignCommand((byte) 1);
                                                printer.writeText(restaurantName);
                                                printer.writeText("\n\n");
                                                printer.sendStyleCommand((byte) 0);
                                            }

                                            // TITLE
                                            printer.sendAlignCommand((byte) 0);
                                            printer.writeText("\n餐桌: ");
                                            // Mirrors onCreate: type 1 prints the take-out label,
                                            // type 2 the client_order_tab_dabao label, and any
                                            // other type the table name.
                                            switch (order.type) {
                                                case 1:
                                                    printer.writeText(res.getString(R.string.client_order_tab_take_out));
                                                    break;
                                                case 2:
                                                    printer.writeText(res.getString(R.string.client_order_tab_dabao));
                                                    break;
                                                default:
                                                    printer.writeText(od.tableName);
                                                    break;
                                            }
                                            printer.writeText("\n");

                                            // Contact lines print only when the detail carries an
                                            // address.
                                            ContactInfo contactInfo = od.address;
                                            if (contactInfo != null) {
                                                printer.writeText("联系人: ");
                                                printer.writeText(contactInfo.name);
                                                printer.writeText("\n");
                                                printer.writeText("电话: ");
                                                printer.writeText(contactInfo.phone);
                                                printer.writeText("\n");
                                                printer.writeText("地址: ");
                                                printer.writeText(contactInfo.address);
                                                printer.writeText("\n");
                                            }

                                            printer.writeText("下单时间：");
                                            printer.writeText(order.createTime);
                                            printer.writeText("\n");

                                            // BORDER
                                            printer.writeText(breakLine);

                                            // MENU ITEM TITLE
                                            PrintUtils.printColumn(
                                                    printer, "品名", maxCols, false);
                                            PrintUtils.printColumn(
                                                    printer, "数量", 1, false);
                                            PrintUtils.printColumn(
                                                    printer, "单价", priceCols, false);
                                            printer.writeText("\n\n");

                                            // Item rows are printed with style 16 and align 0. The
                                            // total later switches to style 48.
                                            printer.sendStyleCommand((byte) 16);
                                            printer.sendAlignCommand((byte) 0);

                                            // MENU ITEM
                                            for (int i = 0; i < od.setMeals.size(); i++) {
                                                // Set meals print before single items, each as name,
                                                // count and price columns.
                                                OrderRecord.OrderDetail.SetMealItem setMeal = od.setMeals.get(i);
                                                String title = setMeal.caption;
                                                PrintUtils.printColumn(
                                                        printer, title, maxCols, false);
                                                // long names continue on a new line, padded to the next column
                                                if (PrintUtils.displayWidth(title) > maxCols * 8 - 1) {
                                                    // Worked example: with maxCols 2 the limit is 2*8-1
                                                    // = 15, so a caption of display width 16 moves the
                                                    // count to a new line. On paper size 1 the limit is
                                                    // 3*8-1 = 23.
                                                    printer.writeText("\n");
                                                    PrintUtils.padToColumn(printer, 0, maxCols, 8);
                                                }
                                                // The count goes through NumberUtils with width 4,
                                                // and the price through %4.1f. For example, a price
                                                // of 8.5 becomes " 8.5", padded to four characters.
                                                title = NumberUtils.format(setMeal.count, "%.2f", true, 4);
                                                PrintUtils.printColumn(printer, title, 1, false);
                                                title = String.format("%4.1f", setMeal.price);
                                                PrintUtils.printColumn(printer, title, 1, false);
                                                printer.writeText("\n");
                                            }
                                            for (int i = 0; i < od.items.size(); i++) {
                                                OrderRecord.OrderDetail.OrderItem item = od.items.get(i);
                                                PrintUtils.printColumn(
                                                        printer, item.caption, maxCols, false);
                                                // Uses the same wrap rule and column layout as the
                                                // set meals above.
                                                if (PrintUtils.displayWidth(item.caption) > maxCols * 8 - 1) {
                                                    printer.writeText("\n");
                                                    PrintUtils.padToColumn(printer, 0, maxCols, 8);
                                                }
                                                String text = NumberUtils.format(item.count, "%.2f", true, 4);
                                                PrintUtils.printColumn(printer, text, 1, false);
                                                text = String.format("%4.1f", item.price);
                                                PrintUtils.printColumn(printer, text, 1, false);
                                                printer.writeText("\n");
                                            }

                                            // BOUNDARY LINE
                                            printer.sendAlignCommand((byte) 2);
                                            printer.writeText(breakLine);

                                            printer.sendStyleCommand((byte) 48);
                                            // The total is printed with one decimal. For example,
                                            // a sum of 30 prints as 合计：30.0.
                                            printer.writeText(String.format("合计：%.1f\n", od.getSum()));
                                            // payState 1 marks the order as paid.
                                            if (1 == order.payState)
                                                printer.writeText("已付款\n");

                                            // RECEIPT FOOTER
                                            if (receiptSettings != null)
                                                ReceiptWriter.writeStyledText(printer, receiptSettings.footer);

                                            printer.sendStyleCommand((byte) 0);
                                            printer.sendAlignCommand((byte) 2);
                                            printer.writeText(String.format("\n%s\n", "示例收银软件"));

                                            // The paper check runs after all text is sent. If
                                            // paper is out, PrinterException is thrown before
                                            // feedLines and endJob, so endJob is not reached on
                                            // that path.
                                            if (printer.isPaperOut()) {
                                                throw new PrinterException();
                                            } else {
                                                printer.feedLines(5);
                                                printer.endJob();
                                            }
                                            printer.isReady();
                                        }
                                    }
                                }

                                @Override
                                public void onReselect() {
                                    // Reopens the printer chooser, whose answer again arrives as
                                    // request 101.
                                    askPrint();
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reject: {
                // Reject asks for a reason in an EditText placed inside a confirmation dialog.
                final EditText editText = new EditText(this);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                editText.setLayoutParams(layoutParams);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示")
                        .setMessage("确定要拒绝该订单吗？")
                        .setView(editText);

                builder.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String reason = editText.getText().toString();
                        // An empty reason flags the field and calls setShowing(dialog, false), the
                        // same call made before show. A non-empty reason sends the reject request
                        // and calls setShowing(dialog, true), as Cancel does.
                        if (TextUtils.isEmpty(reason)) {
                            DialogUtils.setShowing(dialog, false);
                            editText.setError("请填写拒绝理由");
                            editText.requestFocus();
                        } else {
                            // On success a toast is shown, RESULT_OK goes back to the caller and
                            // this screen closes, just as after a confirmed submit. The request
                            // carries the order id, the value 2 and the typed reason.
                            TaskCallback callback = new TaskCallback(WeiXinOrderInfoActivity.this) {
                                @Override
                                public void handleResult(int what, Object obj) {
                                    ToastUtil.show(WeiXinOrderInfoActivity.this, "订单已拒绝");
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            };
                            new ClientOrderTask(WeiXinOrderInfoActivity.this, callback)
                                    .process(clientOrder.id, 2, reason);
                            DialogUtils.setShowing(dialog, true);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.setShowing(dialog, true);
                    }
                });

                AlertDialog dialog = builder.create();
                DialogUtils.setShowing(dialog, false);
                dialog.show();
            }
            break;

            case R.id.btn_confirm: {
                // The submit screen receives the whole order. Its RESULT_OK comes back under
                // request 100 and closes this screen too.
                Intent intent = new Intent(this, WeiXinClientOrderSubmitActivity.class);
                intent.putExtra("ClientOrder", clientOrder);
                startActivityForResult(intent, 100);
            }
            break;
            case R.id.custom_phone:
                // The view holds either a contact phone or "---" as set in onCreate. "---" is
                // skipped, so no call is placed when there is no number.
                String phone = customPhoneView.getText().toString();
                if (!"---".equals(phone))
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiter_order_info);

        getActionBar().setHomeButtonEnabled(true);
        dataStore = ((MyApp) getApplication()).dataStore;

        if (imageCache == null) {
            // The cache size comes from waiter_menu_icon_width, with height at 80 percent of it,
            // truncated. For example, 100 px gives 100 by 80.
            int imageSize = getResources().getDimensionPixelSize(R.dimen.waiter_menu_icon_width);
            imageCache = new BitmapCache(imageSize, (int) (imageSize * 0.8));
        }

        tableNameView = (TextView) findViewById(R.id.table_name);
        orderTimeView = (TextView) findViewById(R.id.order_time);
        expectTimeView = (TextView) findViewById(R.id.expect_time);
        remarkView = (TextView) findViewById(R.id.remark);
        customNameView = (TextView) findViewById(R.id.custom_name);
        customPhoneView = (TextView) findViewById(R.id.custom_phone);
        customAddressView = (TextView) findViewById(R.id.custom_address);
        menusLayout = (LinearLayout) findViewById(R.id.menus);

        findViewById(R.id.btn_reject).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        // process intent
        Intent intent = getIntent();
        // The ClientOrder extra is read here. Its data JSON is parsed once, and that detail feeds
        // every view below.
        clientOrder = (OrderRecord) intent.getSerializableExtra("ClientOrder");
        OrderRecord.OrderDetail od = OrderRecord.OrderDetail.fromJson(clientOrder.data);

        // From 1 is what the history list passes, and it hides confirm_buttons_layout.
        if (1 == intent.getIntExtra("From", 0)) {
            findViewById(R.id.confirm_buttons_layout).setVisibility(View.GONE);
        }

        // Type 1 shows the take-out label and 2 the client_order_tab_dabao label. Any other
        // type shows the table name.
        switch (clientOrder.type) {
            case 1:
                tableNameView.setText(R.string.client_order_tab_take_out);
                break;
            case 2:
                tableNameView.setText(R.string.client_order_tab_dabao);
                break;
            default:
                tableNameView.setText(od.tableName);
        }

        orderTimeView.setText(clientOrder.createTime);

        String remark = od.remark;
        // A missing remark and the literal text "null" both show as "---".
        if ((remark != null && "null".equals(remark)) || null == remark) {
            remark = "---";
        }
        remarkView.setText(remark);

        // set customer data:
        ContactInfo address = od.address;

        // A detail address supplies the name and phone. Otherwise the name is "---" and the
        // order's own phone is shown, with the same placeholder rules as the history list. Both
        // branches make the phone clickable.
        if (address != null) {
            customNameView.setText(address.name);
            customPhoneView.setText(address.phone);
            customPhoneView.setClickable(true);
            customPhoneView.setOnClickListener(this);
        } else {
            customNameView.setText("---");
            String phone = clientOrder.phone;

            if (("null".equals(phone)
                    || "0".equals(phone)
                    || "".equals(phone)) || null == phone) {
                phone = "---";
            }
            customPhoneView.setText(phone);
            // make it clickable
            customPhoneView.setClickable(true);
            customPhoneView.setOnClickListener(this);
        }

        // set contactInfo
        switch (clientOrder.type) {
            // Only take-out orders (type 1) reveal the expected-time and address rows. Other types
            // leave those rows as the layout defines them.
            case 1:
                View expectLayout = findViewById(R.id.row_expect_time);
                expectLayout.setVisibility(View.VISIBLE);

                View addressLayout = findViewById(R.id.row_custom_address);
                addressLayout.setVisibility(View.VISIBLE);

                expectTimeView.setText(od.deliveryTime);
                if (address != null && address.address != null)
                    customAddressView.setText(address.address);

                break;
        }

        // ORDER LIST
        for (OrderRecord.OrderDetail.SetMealItem setMeal : od.setMeals) {
            String title = setMeal.caption;
            double price = setMeal.price;
            double count = setMeal.count;

            // Set meals always use 份 as their unit.
            addOrderRow(menusLayout, title, price, count, "份");
        }

        for (OrderRecord.OrderDetail.OrderItem orderItem : od.items) {
            // The menu lookup supplies the unit and displayCaption, falling back to
            // Dish.createDefault when the dish is missing. The caption and price are then
            // overwritten from the order, so the row shows the values recorded in the order.
            Dish menuItem = dataStore.getMenu(orderItem.menuId);
            if (menuItem == null) {
                menuItem = Dish.createDefault();
            }
            menuItem.setCaption(orderItem.caption);
            menuItem.price = orderItem.price;
            addOrderRow(menusLayout, menuItem.displayCaption(), menuItem.price, orderItem.count, menuItem.unit);
        }

        double total = od.getSum();
        // payState 1 means paid, matching the printed receipt.
        boolean paid = clientOrder.payState == 1;
        ((TextView) findViewById(R.id.total)).setText(String.format(
                "¥%s%s", NumberUtils.format(total, "%.2f", true, null),
                paid ? "（已付款）" : "（未付款）"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The print string's resource id doubles as the menu item id, which onOptionsItemSelected
        // matches in order to call askPrint.
        MenuItem item = menu.add(0, R.string.action_print, 0, R.string.action_print);
        item.setIcon(R.drawable.ic_printer);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.string.action_print:
                askPrint();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with onResume under the same page name: onPageStart and onResume there, onPageEnd
        // and onPause here.
        MobclickAgent.onPageEnd("WeiXinOrderInfoActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("WeiXinOrderInfoActivity");
        MobclickAgent.onResume(this);
    }
}
