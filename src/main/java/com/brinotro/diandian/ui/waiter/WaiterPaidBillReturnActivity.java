/*
 * Lets a waiter refund items of a closed bill. onCreate loads the bill from dataStore by the
 * billID extra and lists its items. It adds one editable refund row per payment, plus a zero cash
 * row when no payment uses channel 0. Selections and counts live in selectionMap, and each
 * checkbox, count or select-all change recomputes refundTotal from it. Submit collects the
 * selected items and checks that the typed amounts add up to refundTotal, or lets the waiter
 * confirm a mismatch. It then asks for a reason and sends a RefundTask, finishing with RESULT_OK
 * when the task's callback gets a result.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brinotro.util.DeviceId;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.entity.TableOrder;
import com.brinotro.diandian.task.RefundTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.widget.NumberView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WaiterPaidBillReturnActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String billId;
    /**
     * Made once per screen instance, so every refund submitted from this screen carries the same
     * id.
     */
    private final String requestId = DeviceId.newId();

    /**
     * Keyed by bill item id. first says whether the item is selected and second is the count to
     * refund. An item with no entry counts as unselected with count 0.
     */
    private final Map<String, Pair<Boolean, Double>> selectionMap = new HashMap<>();

    /**
     * The last derived total, rounded to one decimal and capped at bill.paid. validateRefund
     * compares the typed amounts against it.
     */
    private double refundTotal = 0.0;

    private TableOrder.Receipt bill;

    private TextView refundMoneyText;

    /**
     * The bill's detail list. The adapter reports 0 rows until onCreate sets it.
     */
    private List<TableOrder.BillItem> billItems;

    private ListView billListView;

    private LocalCacheStore dataStore;

    /**
     * One input per payment row, in table order. Each input is tagged with its LocalBill.PaymentChannel.
     */
    private List<EditText> returnMoneyInputs;

    /**
     * Inflates a row with the channel name and the paid amount to one decimal, and a refund input
     * prefilled with 0.0. The channel object becomes the input's tag so confirmRefund can copy its
     * fields.
     */
    private void addPayRow(TableLayout table, LocalBill.PaymentChannel payItem) {

        View row = getLayoutInflater().inflate(R.layout.waiter_paid_bill_return_pay_item, table, false);

        ((TextView) row.findViewById(R.id.title)).setText(payItem.channelName);
        ((TextView) row.findViewById(R.id.paid_money)).setText(String.format("%.1f", payItem.paidMoney));

        EditText returnInput = (EditText) row.findViewById(R.id.return_money);

        returnInput.setText("0.0");
        returnInput.setTag(payItem);

        // The list order follows the order of the calls, so with one payment row the single input
        // is index 0.
        returnMoneyInputs.add(returnInput);

        table.addView(row);
    }

    /**
     * Sums the typed amounts. An input below zero, including the -1 fallback of parseDoubleOr, is
     * focused and flagged, and validation stops there.
     */
    private boolean validateRefund(final List<Pair<String, Double>> refundItems) {
        double totalEntered = 0;

        for (EditText input : returnMoneyInputs) {
            double money = NumberUtils.parseDoubleOr(input.getText().toString(), -1d);

            if (money < 0) {
                input.requestFocus();
                input.setError(getResources().getString(R.string.hint_money_cant_less_zero));

                return false;
            }

            totalEntered += money;
        }

        // Equality within 1e-7 absorbs floating-point sums: inputs whose total differs from a
        // refundTotal of 12.3 only in the last bits still pass.
        if (totalEntered > refundTotal - 1e-7 &&
                totalEntered < refundTotal + 1e-7) { // 相等
            return true;
        }

        // On a mismatch the waiter sees both amounts and may continue anyway; yes leads straight
        // to confirmRefund.
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_waiter_refund_money_inequality)
                .setMessage(getResources().getString(R.string.waiter_refund_money_inequality, refundTotal, totalEntered))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        confirmRefund(refundItems);
                    }
                })
                .create().show();

        // false here, even after a yes, keeps the caller from calling confirmRefund a second time.
        return false;
    }

    /**
     * Asks for a reason, then builds the request. refundItems carries item ids and counts, and
     * payItems holds one copy per payment input whose amount is above zero. Zero, negative and
     * unparsable inputs are left out.
     */
    private void confirmRefund(final List<Pair<String, Double>> refundItems) {

        // 退款，输入退款原因
        final EditText reasonInput = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle("请输入退款原因")
                .setView(reasonInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RefundTask task = new RefundTask(WaiterPaidBillReturnActivity.this,
                                new TaskCallback(WaiterPaidBillReturnActivity.this) {

                                    @Override
                                    public final void handleResult(int requestCode, Object result) {

                                        setResult(RESULT_OK);

                                        WaiterPaidBillReturnActivity.this.finish();
                                    }
                                });

                        // The operator name sent with the refund and stamped on each payment copy.
                        String currentUserName = dataStore.getDevicePref("RealName");

                        List<LocalBill.PaymentChannel> payItems = new ArrayList<>();

                        for (EditText input: returnMoneyInputs) {
                            LocalBill.PaymentChannel payItem = (LocalBill.PaymentChannel) input.getTag();
                            double money = NumberUtils.parseDoubleOr(input.getText().toString(), -1d);

                            if (money > 0) {
                                // Each copy keeps the original channel, channel name and detail, and
                                // takes the typed amount and the current user.
                                payItems.add(new LocalBill.PaymentChannel(
                                        payItem.channel,
                                        payItem.channelName,
                                        money,
                                        currentUserName,
                                        payItem.detail
                                ));
                            }
                        }

                        task.refund(requestId, billId, refundItems,
                                currentUserName,
                                reasonInput.getText().toString(),
                                payItems);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;

            case R.id.btn_submit:

                // Only items that are selected with a count above zero become (item id, count)
                // pairs. Their order follows HashMap iteration, not the list.
                List<Pair<String, Double>> refundItems = new ArrayList<>();

                for (Map.Entry<String, Pair<Boolean, Double>> entry : selectionMap.entrySet()) {
                    if (entry.getValue()

                            .first &&
                            entry.getValue().second

                                    > 0) { // 选中状态并且数量大于0
                        refundItems.add(new Pair<>(entry.getKey(),

                                entry.getValue()

                                        .second));
                    }
                }

                // With nothing selected a hint is shown and no validation or dialog follows.
                if (refundItems.size() <= 0) {
                    ToastUtil.showLong(this, getString(R.string.hint_no_selected_item));
                    return;
                }

                // 验证退款金额与退款项目金额相等
                if (validateRefund(refundItems)) {
                    // validateRefund returns true only when the amounts match; on a mismatch its
                    // own dialog leads here instead.
                    confirmRefund(refundItems);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_waiter_paid_bill_return);

        // Added to AppActivityManager here and removed in onDestroy.
        AppActivityManager.getInstance().pushActivity(this);

        this.dataStore = ((MyApp) this

                .getApplication()).dataStore;

        Intent intent = getIntent();

        this.billId = intent.getStringExtra("billID");

        this.billListView = (ListView) findViewById(R.id.lv_pail_bill_item);
        // The adapter is attached before billItems is set. Its getCount gives 0 until the
        // notifyDataSetChanged after the bill loads.
        this.billListView.setAdapter(this.itemAdapter);

        this.refundMoneyText = (TextView) findViewById(R.id.txt_return_money);
        // Shows 0.0 until the first selection change computes a total.
        this.refundMoneyText.setText(getResources().getString(R.string.waiter_refund_money, 0.0));

        final CheckBox selectAllCheck = (CheckBox) findViewById(R.id.select_all);

        // Select-all changes only items not refunded (status 0 or none), as the rows do. Checking
        // selects each at its full count.
        // Unchecking marks each unselected but keeps the count. Refunded items keep their current
        // entry.
        selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both directions store item.amount as the count, replacing any count entered
                // earlier; only the selected flag differs.
                for (TableOrder.BillItem item : billItems) {
                    if (item.state == null || item.state == 0) {
                        selectionMap.put(item.id, new Pair<>(

                                isChecked, item.amount));
                    }
                }



                // Redraws every row so checkboxes and count controls reflect the new entries.
                itemAdapter.notifyDataSetChanged();

                refundTotal = 0;
                for (TableOrder.BillItem billItem : billItems) {
                    Pair<Boolean, Double> pair = selectionMap.get(billItem.id);
                    if (pair == null || !pair.first || pair.second <= 0)
                        continue;

                    // Each selected item adds count times price scaled by the bill's discount
                    // percentage. Garnishes add price times their own amount, neither discounted
                    // nor multiplied by the count. For example, count 2 at price 18 with discount
                    // 90 gives 2 × 18 × 0.9 = 32.4, and a garnish of price 3 with amount 1 adds 3,
                    // for 35.4.
                    refundTotal += pair.second * (billItem.price * (bill.discount / 100.0));
                    // add garnish prices
                    if (null != billItem.garnishes) {
                        for (CachedOrder.Garnish g : billItem.garnishes) {
                            refundTotal += g.price * g.amount;
                        }
                    }
                }

                // Rounded to one decimal before the cap, so the figure shown and the one validated
                // are the same value.
                refundTotal = NumberUtils.round(refundTotal, 1);
                if (refundTotal > bill.paid)
                    refundTotal = bill.paid;

                refundMoneyText.setText(WaiterPaidBillReturnActivity.this.getResources().getString(R.string.waiter_refund_money, refundTotal));

                // With a single payment row the amount is filled in for the waiter. With several
                // rows the waiter splits it by hand, and validateRefund checks the sum.
                if (returnMoneyInputs.size() == 1) {
                    returnMoneyInputs.get(0).setText(String.format("%.1f", refundTotal));
                }
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        // The bill comes from dataStore, keyed by the billID extra read above.
        this.bill = dataStore.getClosedBill(billId).receipt;
        this.billItems = bill.details;

        itemAdapter.notifyDataSetChanged();

        this.billListView.setOnItemClickListener(this);

        // Created before the payment rows are added, since addPayRow appends to it.
        returnMoneyInputs = new ArrayList<>();

        TableLayout paysTable = (TableLayout) findViewById(R.id.pays_table);

        boolean hasCash = false;

        // Channel 0 is treated as cash here, matching the row added below.
        for (LocalBill.PaymentChannel payItem : bill.payments) {
            if (payItem.channel == 0) hasCash = true;
            addPayRow(paysTable, payItem);
        }

        // 如果没有现金，手动添加一个0项
        if (!hasCash) {
            addPayRow(paysTable, new LocalBill.PaymentChannel(0, "现金", 0d, "waiter", null));
        }
    }

    /**
     * isEnabled returns false for every row, so a row itself is not enabled; interaction goes
     * through each row's checkbox and count control.
     */
    private BaseAdapter itemAdapter = new BaseAdapter() {

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return billItems != null ? billItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return billItems != null ? billItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TableOrder.BillItem item = billItems.get(position);

            ReturnItemHolder holder;

            // Rows are recycled through the holder in the view's tag. A recycled row has its old
            // listeners removed first, so the setChecked and setAmount calls below cannot run
            // handlers bound to the previous item.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.waiter_pail_billitem_return_list_item, parent, false);

                holder = new ReturnItemHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_paid_bill_item_return);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.priceView = (TextView) convertView.findViewById(R.id.price);
                holder.countView = (NumberView) convertView.findViewById(R.id.count_view);
                holder.remarkView = (TextView) convertView.findViewById(R.id.txt_remark);
                holder.garnishContainer = (LinearLayout) convertView.findViewById(R.id.items_linear);

                convertView.setTag(holder);
            } else {
                holder = (ReturnItemHolder) convertView.getTag();

                // 清除listener
                holder.countView.setOnCountChangeListener(null);
                holder.checkBox.setOnCheckedChangeListener(null);
            }

            // State 1 marks an item already refunded: its title is struck through and its checkbox
            // disabled.
            boolean isRefunded = item.state != null && item.state == 1;

            // bind here
            holder.titleView.setText(item.displayName());
            holder.titleView.getPaint().setStrikeThruText(isRefunded);

            holder.priceView.setText(NumberUtils.format(item.amount, "%.2f", true, null));

            Pair<Boolean, Double> pair = selectionMap.get(item.id);

            // No entry shows the row unselected with count 0.
            if (pair == null) {
                pair = new Pair<>(false, 0.0);
            }

            holder.countView.setAmount(pair.second);
            // The add button works only while the count is below the item's ordered amount.
            holder.countView.setAddButtonEnabled(pair.second < item.amount);
            holder.countView.setFloatMode(item.inputAmount);
            // The count control is usable only while the item is selected.
            holder.countView.setEnabled(pair.first);

            holder.checkBox.setEnabled(!isRefunded);

            holder.checkBox.setChecked(pair.first);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Checking selects the item's full amount. Unchecking sets the count to 0,
                    // which the total loop skips.
                    Pair<Boolean, Double> pair = Pair.create(isChecked, isChecked ? item.amount : 0);

                    // Items without an id are never stored, so they stay unselected.
                    if (item.id != null)
                        selectionMap.put(item.id, pair);

                    // Redraws all rows so the count control's enabled state follows the checkbox.
                    itemAdapter.notifyDataSetChanged();

                    //update refund text
                    refundTotal = 0;
                    // Rebuilds the total from all of selectionMap the same way as select-all, then
                    // rounds and caps it.
                    for (TableOrder.BillItem billItem : billItems) {
                        Pair<Boolean, Double> selected = selectionMap.get(billItem.id);
                        if (selected == null || !selected.first || selected.second <= 0)
                            continue;

                        refundTotal += selected.second * (billItem.price * (bill.discount / 100.0));
                        // add garnish prices
                        if (null != billItem.garnishes) {
                            for (CachedOrder.Garnish g : billItem.garnishes) {
                                refundTotal += g.price * g.amount;
                            }
                        }
                    }

                    refundTotal = NumberUtils.round(refundTotal, 1);
                    // 退款金额不能超过支付金额
                    if (refundTotal > bill.paid)
                        refundTotal = bill.paid;

                    refundMoneyText.setText(WaiterPaidBillReturnActivity.this.getResources().getString(R.string.waiter_refund_money, refundTotal));

                    // Keeps the single payment input equal to the new total.
                    if (returnMoneyInputs.size() == 1) {
                        returnMoneyInputs.get(0).setText(String.format("%.1f", refundTotal));
                    }

                }

            });

            String remarkString = item.remark;

            if (remarkString != null && !"".equals(remarkString)) {
                holder.remarkView.setVisibility(View.VISIBLE);
                holder.remarkView.setText(remarkString);
            } else {
                holder.remarkView.setVisibility(View.GONE);
                holder.remarkView.setText("");
            }

            // Cleared on every bind so a recycled row does not keep the previous item's garnish
            // line.
            holder.garnishContainer.removeAllViews();

            if (item.garnishes != null && item.garnishes.size() > 0) {

                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.waiter_billitem_garnish, parent, false);

                TextView garnishText = (TextView) view.findViewById(R.id.txt_garnish);

                StringBuffer sb_garnishes = new StringBuffer();

                for (CachedOrder.Garnish g : item.garnishes) {
                    // Each garnish reads name(price) x amount, with the price to one decimal and
                    // the amount with no decimals, for example Egg(2.0) x 1.
                    sb_garnishes.append(String.format(Locale.CHINA, "%s(%.1f) x %.0f   ", g.name, g.price, g.amount));
                }

                garnishText.setText(sb_garnishes.toString());

                holder.garnishContainer.addView(view);
                holder.garnishContainer.setVisibility(View.VISIBLE);

            } else {
                holder.garnishContainer.setVisibility(View.GONE);
            }

            // Attached after setAmount above, so binding does not trigger it.
            holder.countView.setOnCountChangeListener(new NumberView.OnCountChangeListener() {

                @Override
                public void onCountChanged(double amount) {
                    // Any count change also marks the item selected.
                    Pair<Boolean, Double> pair = Pair.create(true, amount);

                    if (item.id != null)
                        selectionMap.put(item.id, pair);

                    itemAdapter.notifyDataSetChanged();

                    // update refund text
                    refundTotal = 0;
                    // Recomputes the total just as the checkbox handler does.
                    for (TableOrder.BillItem billItem : billItems) {
                        Pair<Boolean, Double> selected = selectionMap.get(billItem.id);
                        if (selected == null || !selected.first || selected.second <= 0)
                            continue;

                        refundTotal += selected.second * (billItem.price * (bill.discount / 100.0));
                        // add garnish prices
                        if (null != billItem.garnishes) {
                            for (CachedOrder.Garnish g : billItem.garnishes) {
                                refundTotal += g.price * g.amount;
                            }
                        }
                    }

                    refundTotal = NumberUtils.round(refundTotal, 1);
                    // 退款金额不能超过支付金额
                    if (refundTotal > bill.paid)
                        refundTotal = bill.paid;

                    refundMoneyText.setText(WaiterPaidBillReturnActivity.this.getResources().getString(R.string.waiter_refund_money, refundTotal));

                    // Keeps the single payment input equal to the new total.
                    if (returnMoneyInputs.size() == 1) {
                        returnMoneyInputs.get(0).setText(String.format("%.1f", refundTotal));
                    }

                }

            });

            return convertView;
        }

    };

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the selected flag and keeps the count. An item with no entry becomes selected at
        // count 0, which the total skips. This handler only redraws rows and leaves refundTotal
        // unchanged. A position past the end of billItems is ignored.
        try {
            TableOrder.BillItem item = billItems.get(position);

            Pair<Boolean, Double> pair = selectionMap.get(item.id);

            if (pair == null) {
                pair = Pair.create(false, 0d);
            }

            pair = Pair.create(!pair.first, pair.second);

            selectionMap.put(item.id, pair);

            itemAdapter.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
        }
    }

    // 退菜列表holder类
    private final class ReturnItemHolder {
        CheckBox checkBox;
        TextView titleView;
        TextView priceView;

        NumberView countView;

        TextView remarkView;

        LinearLayout garnishContainer;
    }
}
