/*
 * Lets a waiter settle an open bill. It loads the bill by the "billID" extra, lists its items, and
 * works out the amount owed from a percentage discount, an optional automatic "moling" rounding or
 * a manual discount, and any amounts already paid through other channels. Four fields are shared
 * by the calculation steps: totalAmount, discountPercent, otherPaidTotal and payableAmount. They
 * are filled in the order refreshTotals, then recalculate, then updateChange. The checkout button
 * validates the cash entered and sends a CheckoutInfo through SyncTask. On success the activity
 * either prints the closed bill or finishes, based on the saved print action, the saved default
 * printer or a printer chooser dialog.
 */
package com.brinotro.diandian.ui.waiter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.api.OrderResult;
import com.brinotro.diandian.logic.sync.CheckoutInfo;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.LocalBill;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.entity.TableOrder;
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
import com.brinotro.diandian.widget.MyFlowLayout;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WaiterCheckOutActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Undiscounted sum of the counted items, rounded to one decimal by refreshTotals; it is read
	 * by the discount cap check and sent on checkout.
	 */
	double totalAmount;
	private String billId;
	private LinearLayout billItemsRoot;

	EditText discountEdit, paidEdit;
	private TextView accountsText, actualAccountsText, changeText, paidText;
	private MyFlowLayout channelPayLayout;
	
	private EditText autoDiscountEdit;
	/**
	 * Points at the open bill's order.items list; it stays null until onCreate loads the bill, and
	 * every loop over it checks for null first.
	 */
	private List<CachedOrder.BillItem> billItems;
	/**已付的信息*/
	private ArrayList<LocalBill.PaymentChannel> payments = new ArrayList<>();

	/**
	 * Taken from MyApp in onCreate; it serves bills, device preferences, misc records and saved
	 * printer configs.
	 */
	private DataManager database;
	
	/**
	 * Sums every item whose state code is 1 to 4 and shows that total, then sums the payments list
	 * into otherPaidTotal, then calls recalculate(true). Auto rounding may therefore overwrite
	 * whatever is in discountEdit.
	 */
	private void refreshTotals() {
		double total = 0d;
		if(null != billItems){
			for(CachedOrder.BillItem billItem : billItems){
				int state = billItem.getStateCode();
				// Items with any other state code, including states 5 and 6 that onCreate strikes
				// through, add nothing to the total.
				if(!(state > 0 && state <= 4)) continue;
				
				double garnishesTotal = 0d;
				for(CachedOrder.Garnish garnish : billItem.garnishes){
					garnishesTotal += garnish.price * garnish.amount;
				}
				// Garnishes are counted per item. Example: price 12, amount 2, one garnish at 1 x
				// 1. With inputAmount false this gives (1+12)*2 = 26; with inputAmount true the
				// garnish is added once, giving 1 + 12*2 = 25.
				if(billItem.inputAmount){
					total += (0 + garnishesTotal ) + billItem.price * billItem.amount;
				}else{
					total += (( 0 + garnishesTotal ) + billItem.price) * billItem.amount;
				}
			}
		}
		
		total = NumberUtils.round(total, 1);
		
		accountsText.setText(NumberUtils.format(total, "%.1f", true, null));
		totalAmount = total;
		
		// otherPaidTotal must be current before recalculate runs, because payableAmount subtracts
		// it.
		otherPaidTotal = 0;
		for(LocalBill.PaymentChannel payment : payments){
			otherPaidTotal += payment.paidMoney;
		}
		paidText.setText(NumberUtils.format(otherPaidTotal, "%.1f", true, null));
		
		recalculate(true);
	}
	
	/**
	 * Reads the closed bill, which is only shown after checkout has succeeded, and prints it
	 * asynchronously. After a successful print the activity finishes with RESULT_OK; if no closed
	 * bill is found, nothing is printed and the activity stays open.
	 */
	private void printBill(final PrinterConfig printer){
		final TableOrder tableOrder = database.getClosedBill(billId);
		
		if(null != tableOrder){
			PrintJob.printAsync(this, printer, 0L, new PrintJob.PrintCallback() {
				@Override
				public void performPrint(Printer printer) throws PrinterException, IOException {
					Restaurant restaurant = database.getRestaurant();
					// The first misc record of type 3, if there is one, supplies the receipt
					// settings; otherwise the receipt is printed with null settings.
					List<SyncRecord> records = database.loadMiscByType(3);
					ReceiptSettings receiptSettings = records.size() > 0 ? ReceiptSettings.fromRecord(records.get(0))
																		 : null;
					
					ReceiptWriter.printOrder(printer, restaurant.name, tableOrder, receiptSettings);
					
					// Finishing is posted with runOnUiThread, so it runs on the main thread
					// whichever thread calls performPrint.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishWithResult();
						}
					});
				}
				
				@Override
				public void onReselect() {
					// Reselecting passes true so the chooser dialog opens even when the saved
					// action would print straight to the default printer.
					askPrintBill(true);
				}
			});
		}
	}
	
	/**
	 * Finishes, prints with the default printer or asks for a printer, depending on the saved action.
	 * When reselecting, the printer is always asked for.
	 */
	private void askPrintBill(boolean reselect){
		final SettingsStore settingsStore = new SettingsStore(this);
		int action = settingsStore.getCheckoutPrintBillAction();
		// THREE is stored when the chooser is cancelled with the remember box checked; from then
		// on checkout finishes without asking.
		if(SettingsStore.CheckoutPrintBillAction.THREE == action){
			finishWithResult();
		}else{
			// This key must match the one used when saving the chosen printer in onActivityResult.
			PrinterConfig defaultPrinter = PrintUtils.findPrinterConfig(database, "checkout_default_pritner");
			// Printing goes straight to the default printer only when action TWO is saved (set by
			// remembering a chosen printer), a default exists, and this is not a reselect.
			if(!reselect && SettingsStore.CheckoutPrintBillAction.TWO == action && null != defaultPrinter){
				printBill(defaultPrinter);
			}else{
				Intent intent = new Intent(this, AskPrintDialog.class);
				if(null != defaultPrinter){
					intent.putExtra("default_printer", defaultPrinter);
				}
				intent.putExtra("ok_button_text", getResources().getString(R.string.action_print));
				intent.putExtra("cancel_button_text", getResources().getString(R.string.action_dont_print));
				intent.putExtra("checkbox_text", getResources().getString(R.string.waiter_remember_this));
				// The outcome arrives in onActivityResult under request code 1011.
				startActivityForResult(intent, 1011);
			}
		}
	}
	
	/**
	 * Percentage applied to items that are not exempt. It is 100 by default, so no discount, and
	 * falls back to 100 when the field does not parse.
	 */
	double discountPercent;
	/**其他支付方式的金额*/
	double otherPaidTotal;
	/**实际应该收取的现金*/
	double payableAmount;

	/**
	 * Recomputes the discounted total with the same item rules as refreshTotals, then applies auto
	 * rounding or the manual discount. Example: a total of 87.6 at 90 percent gives 78.84, which
	 * rounds to 78.8.
	 */
	private void recalculate(boolean roundAmount){
		if(null != billItems){
			double total = 0d;
			for(CachedOrder.BillItem billItem : billItems){
				int state = billItem.getStateCode();
				if(!(state > 0 && state <= 4)) continue;
				
				double itemTotal = 0d, garnishTotal = 0d;
				for(CachedOrder.Garnish garnish : billItem.garnishes){
					garnishTotal += garnish.price * garnish.amount;
				}
				if(billItem.inputAmount){
					itemTotal += (0 + garnishTotal ) + billItem.price * billItem.amount;
				}else{
					itemTotal += (( 0 + garnishTotal ) + billItem.price) * billItem.amount;
				}
				
				// Items carrying flag 134217728 are exempt from the percentage. So are items whose
				// menu dish, looked up by name, has flag 8. An item with no matching dish is
				// discounted.
				if (!billItem.hasFlag(134217728)) {
					Dish menuItem = menuRepository.getMenuByName(billItem.name);
					if(null == menuItem || !menuItem.hasFlag(8)) {
						itemTotal *= discountPercent / 100;
					}
				}

				total += itemTotal;
			}
			
			total = NumberUtils.round(total, 1);
			
			double discountAmount;
			// roundAmount is false when called from the discount field's watcher, so a hand-typed
			// discount is not replaced by the rounded amount.
			if (roundAmount && checkOutSetting.autoMoling) { // 自动抹零
				int molingUnit = 1;
				// molingUnit 1 means tens and 2 means hundreds; any other value keeps a unit of 1.
				switch (checkOutSetting.molingUnit) {
					case 1:
						molingUnit = 10;
						break;
					case 2:
						molingUnit = 100;
						break;
				}
				
				double molingAmount;
				switch (checkOutSetting.molingMode) {
					case 0:
						// Floor mode drops the remainder. Example: 78.8 with unit 10 gives 78.8 -
						// 70 = 8.8 as the discount.
						molingAmount = total - Math.floor(total / molingUnit) * molingUnit;
						break;
					case 1:
						// Round mode can give a negative discount. Example: 78.8 with unit 10
						// gives 78.8 - 80 = -1.2, which raises the payable amount to 80.
						molingAmount = total - Math.round(total / molingUnit) * molingUnit;
						break;
					default:
						molingAmount = 0d;
						break;
				}
				
				molingAmount = NumberUtils.round(molingAmount, 1);
				discountAmount = molingAmount;
				
				// Setting the text fires discountEdit's watcher, which calls recalculate(false)
				// again with this value.
				discountEdit.setText(Double.toString(molingAmount));
			}else{
				// A blank or unparsable field counts as a discount of 0.
				discountAmount = NumberUtils.parseDoubleOr(discountEdit.getText().toString(), 0);
			}
			
			// Example: 78.8 - 8.8 - 20 already paid elsewhere = 50.0 due in cash.
			payableAmount = total - discountAmount - otherPaidTotal;	//实收金额 = 总金额 - 优惠金额 - 其它支付方式
			payableAmount = NumberUtils.round(payableAmount, 1);
			actualAccountsText.setText(NumberUtils.format(payableAmount, "%.1f", true, null));
			// Prefills the cash field with the exact amount due and selects it, so typing replaces
			// it; this also fires paidEdit's watcher.
			paidEdit.setText(NumberUtils.format(payableAmount, "%.1f", true, null));
			paidEdit.selectAll();
			
			updateChange();
		}
	}
	
	/**
	 * Change is the cash entered minus payableAmount, rounded and clamped at zero. Example: 100
	 * paid against 78.8 shows 21.2; 50 paid shows 0.0.
	 */
	final void updateChange () {
		String paid_s = paidEdit.getText().toString();
		double paid;
		
		try {
			if (!TextUtils.isEmpty(paid_s))
				paid = NumberUtils.parseDoubleOr(paid_s, 0);
			else
				paid = 0;
		} catch (Exception e) {
			paid = 0;
		}
		
		paid = paid - payableAmount;
		paid = NumberUtils.round(paid, 1);
		if (paid < 0) paid = 0;
		changeText.setText(NumberUtils.format(paid, "%.1f", true, null));
	}
	
	/**
	 * Auto-rounding settings parsed from the "checkout_setting" device preference; they are
	 * reloaded after the settings screen returns.
	 */
	private AutoMolingConfig checkOutSetting;
	private CachedOrder bill;
	private MenuCache menuRepository;
	
	/**
	 * RESULT_OK tells the caller the bill was checked out; every path after a successful checkout
	 * ends here.
	 */
	private void finishWithResult(){
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Receives the SyncTask result and handles it on the UI thread. Only code 4 is acted on.
	 */
	private final class CheckOutHandler extends TaskCallback{

		public CheckOutHandler(Context context) {
			super(context);
		}

		@Override
		public void handleResult(final int code, final Object result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OrderResult orderResult = (OrderResult) result;
					
					// An OrderResult code of 0 means success and moves on to printing. Any other
					// result shows the server message, or a network error when there is no result,
					// and leaves the activity open so the waiter can retry.
					switch (code) {
						case 4:
							if(null != orderResult && 0 == orderResult.code){
								ToastUtil.showToast(WaiterCheckOutActivity.this, "结账成功");
								askPrintBill(false);
							}else{
								if(null != orderResult){
									ToastUtil.showErrorToast(WaiterCheckOutActivity.this, orderResult.message);
								}else{
									ToastUtil.showErrorToast(WaiterCheckOutActivity.this, R.string.hint_network_error);
								}
							}
							break;
					}
					
				}
			});
		}
		
	}
	

	/**
	 * Rebuilds one chip per payment. Each chip's delete action captures its list index; after
	 * removing that index the whole list is rebuilt, so the captured indices stay aligned with the
	 * list. It ends by recomputing the totals from the current list.
	 */
	private void refreshPaymentList(){
		channelPayLayout.removeAllViews();
		
		for(int i = 0; i < payments.size(); i++){
			LocalBill.PaymentChannel payment = payments.get(i);
			final int position = i;

			VoucherView channelPayView = new VoucherView(this);
			channelPayView.setAmount(payment.paidMoney);
			channelPayView.setName(payment.channelName);
			channelPayView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.showMessageDialog("提示", "要删除该项吗？", WaiterCheckOutActivity.this
							, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											payments.remove(position);
											refreshPaymentList();
											break;
									}
								}
							}).show();
				}
			});

			channelPayLayout.addView(channelPayView);
		}
		
		refreshTotals();

	}
	
	/**
	 * Handles three request codes: 1011 for the printer chooser, 1012 for another payment channel,
	 * and 1010 for the checkout settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1011://选择打印机的回调结果
				if (Activity.RESULT_OK == resultCode){
					PrinterConfig printerConfig = AskPrintDialog.getPrinterExtra(data);
					if(null != printerConfig){
						// "checked" is the dialog's remember checkbox.
						boolean rememberPrinter = data.getBooleanExtra("checked", false);
						if(rememberPrinter){
							//记住选择的打印机，把action设置成为使用选择的打印机
							SettingsStore settingsStore = new SettingsStore(this);
							settingsStore.setCheckoutPrintBillAction(SettingsStore.CheckoutPrintBillAction.TWO);
						}
						// The chosen printer becomes the default every time, but the action only
						// changes to TWO when the remember box is checked.
						PrintUtils.savePrinterConfig(database, "checkout_default_pritner", printerConfig);
						printBill(printerConfig);
					}else{
						// Confirming without choosing a printer finishes without printing.
						finishWithResult();
					}
				}else if(Activity.RESULT_CANCELED == resultCode){
					if(null != data && data.getBooleanExtra("checked", false)){
						SettingsStore settingsStore = new SettingsStore(this);
						settingsStore.setCheckoutPrintBillAction(SettingsStore.CheckoutPrintBillAction.THREE);
					}
					finishWithResult();
				}
				break;
			// Appends a new channel payment with id -1, the returned amount and name, and the
			// current cashier; the rebuild then lowers the amount due.
			case 1012:
				if(Activity.RESULT_OK==resultCode && data != null){
					String cashier = database.getDevicePref("RealName");
					double amount = data.getDoubleExtra("amount", 0);
					String channelName = data.getStringExtra("channelName");
					LocalBill.PaymentChannel paymentChannel = new LocalBill.PaymentChannel(-1, channelName, amount, cashier, null);
					payments.add(paymentChannel);

					refreshPaymentList();
				}
				break;
			// The settings screen signals a change with result code 1; the rounding config is then
			// re-read and rounding is applied again.
			case 1010:
				if(1 == resultCode){
					checkOutSetting = new AutoMolingConfig(database.getDevicePref("checkout_setting"));
					recalculate(true);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_check_out:
				// The task is created up front but only used once every check below passes.
				final SyncTask task = new SyncTask(this, new CheckOutHandler(this));

				String paidString = paidEdit.getText().toString();
				if(TextUtils.isEmpty(paidString)) {
					paidEdit.setError("请填写支付金额");
					paidEdit.requestFocus();
					
					break;
				}
				
				double paid = NumberUtils.parseDoubleOr(paidString, 0);
				if(paid<0){
					paidEdit.setError("支付金额不能小于0");
					paidEdit.requestFocus();
					break;
				}

				// Cash equal to the amount due is accepted; anything less is rejected.
				if(paid<payableAmount){
					paidEdit.setError("支付金额不能小于实收金额");
					paidEdit.requestFocus();
					break;
				}

				String discount_s = discountEdit.getText().toString();
				double discount = NumberUtils.parseDoubleOr(discount_s, 0);
				
				totalAmount = NumberUtils.round(totalAmount, 1);
				discount = NumberUtils.round(discount, 1);
				payableAmount = NumberUtils.round(payableAmount, 1);

				String cashier = database.getDevicePref("RealName");
				// discountPercent is truncated to an int, so 95.5 is sent as 95. The payments list
				// includes channel payments loaded with the bill as well as any added here.
				CheckoutInfo checkoutInfo = new CheckoutInfo(bill, cashier, totalAmount, (int)discountPercent, discount, payableAmount, payments);
				task.checkOut(checkoutInfo);
				break;
			case R.id.btn_other_pay:
				// Only an amount due of exactly zero blocks picking another channel.
				if (0 == payableAmount) {
					ToastUtil.showToast(this, "当前应收金额为零，无需选择其他支付方式");
				}else {
					Intent intent = new Intent(this, WaiterOtherPayChannelActivity.class);
					intent.putExtra("accounts", payableAmount);
					startActivityForResult(intent, 1012);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Views and listeners are set up before the bill loads. The watcher fired by setting
	 * autoDiscountEdit's text therefore finds billItems null, and recalculate does nothing at that
	 * point.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_waiter_check_out);


		database = ((MyApp) getApplication()).dataStore;
		menuRepository = MenuCache.getInstance(database);
		
		checkOutSetting = new AutoMolingConfig(database.getDevicePref("checkout_setting"));
		billItemsRoot = (LinearLayout)findViewById(R.id.billitems_root);
		channelPayLayout = (MyFlowLayout) findViewById(R.id.layout_channel_pay);
		discountEdit = (EditText) findViewById(R.id.edt_discount_amount);
		paidEdit = (EditText) findViewById(R.id.edt_paid);
		accountsText = (TextView) findViewById(R.id.txt_accounts);
		actualAccountsText = (TextView) findViewById(R.id.txt_actual_accounts);
		changeText = (TextView) findViewById(R.id.txt_change);
		paidText = (TextView) findViewById(R.id.txt_paid);
		final Button confirmButton = (Button)findViewById(R.id.btn_check_out);
		confirmButton.setOnClickListener(this);
		Button otherPayButton = (Button) findViewById(R.id.btn_other_pay);
		otherPayButton.setOnClickListener(this);

		autoDiscountEdit = (EditText) findViewById(R.id.auto_discount);
		autoDiscountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the field falls back to 100, meaning no discount, and reapplies auto
				// rounding.
				discountPercent = NumberUtils.parseDoubleOr(s.toString(), 100);
				recalculate(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		discountPercent = 100d;
		// "%f" shows the default as 100.000000 unless NumberUtils.format trims it.
		autoDiscountEdit.setText(NumberUtils.format(discountPercent, "%f", true, null));

		discountEdit.addTextChangedListener(new TextWatcher() {
			// Holds the text captured before each edit; afterTextChanged tests the cap against it.
			private CharSequence discount_s;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				discount_s = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				int start = discountEdit.getSelectionStart(), end = discountEdit.getSelectionEnd();
				// The cap is totalAmount times the percentage, minus other payments. Example: 100
				// at 90 percent with 20 already paid gives a cap of 70. An edit over the cap
				// deletes from one character before the cursor to the selection end and shows a
				// toast; any other edit recalculates without rounding.
				if (!TextUtils.isEmpty(discount_s) && NumberUtils.parseDoubleOr(discount_s.toString(), 0) > NumberUtils.round(totalAmount * (discountPercent/100) - otherPaidTotal, 1)) {
					start = start >= 1 ? start - 1 : 0;
					s.delete(start, end);
					ToastUtil.showToast(WaiterCheckOutActivity.this, "优惠金额不能超过应收金额");
				}else{
					recalculate(false);
				}
			}
		});
		
		paidEdit.addTextChangedListener(new TextWatcher() {//支付现金
			private CharSequence paid;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				paid = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Red text warns that the cash is below the amount due, matching the check the
				// checkout button enforces.
				if(!TextUtils.isEmpty(paid)){
					double paid_val = NumberUtils.parseDoubleOr(paid.toString(), 0);
					if(paid_val< payableAmount){
						paidEdit.setTextColor(Color.RED);
					}else{
						paidEdit.setTextColor(Color.BLACK);
					}
				}
				updateChange();
			}

		});
		
		// A missing or unknown bill id closes the screen before any totals are computed.
		billId = getIntent().getStringExtra("billID");
		bill = database.getOpenBill(billId);
		if(bill == null){
			finish();
			return;
		}
		setTitle(String.format("%s(%s)", getResources().getString(R.string.title_activity_waiter_check_out), bill.tableName));
		
		CachedOrder.Order order = bill.order;
		billItems = order.items;
		
		// Payments already recorded on the order are counted, so only the remainder is due.
		payments.clear();
		List<LocalBill.PaymentChannel> paids = order.paids;
		if(paids!=null){
			payments.addAll(paids);
		}
		
		billItemsRoot.removeAllViews();
		
		LayoutInflater inflater = getLayoutInflater();
		if(null != billItems){
			for(CachedOrder.BillItem billItem : billItems){
				View root = inflater.inflate(R.layout.waiter_check_out_billitem_list_item, billItemsRoot, false);
				
				TextView titleView = (TextView) root.findViewById(R.id.title);
				TextView priceView = (TextView) root.findViewById(R.id.price);
				TextView oriPriceView = (TextView) root.findViewById(R.id.ori_price);
				TextView amountView =(TextView)root.findViewById(R.id.amount);
				LinearLayout itemsLinear = (LinearLayout) root.findViewById(R.id.items_linear);
				
				titleView.setText(billItem.getDisplayName());
				
				// The row's unit price uses the same exemption rules as recalculate, with the
				// discountPercent in effect while onCreate runs.
				double price = billItem.price;
				if(!billItem.hasFlag(134217728)) {
					Dish menuItem = menuRepository.getMenuByName(billItem.name);
					if (null == menuItem || !menuItem.hasFlag(8)) {
						price = NumberUtils.round(price * discountPercent / 100, 1);
					}
				}
				priceView.setText(NumberUtils.format(price, "%.1f", true, null));
				
				oriPriceView.setText(NumberUtils.format(billItem.oriPrice, "%.1f", true, null));
				amountView.setText(NumberUtils.format(billItem.amount, "%.1f", true, null));

				itemsLinear.removeAllViews();
				if(null != billItem.garnishes && billItem.garnishes.size() > 0){
					View garnishHolder = inflater.inflate(R.layout.waiter_billitem_garnish, itemsLinear, false);
					TextView garnishView = (TextView)garnishHolder.findViewById(R.id.txt_garnish);
					StringBuffer garnishSb = new StringBuffer();
					for(CachedOrder.Garnish garnish : billItem.garnishes){
						// Each garnish is shown as name(price) x amount, for example "rice(2.0) x
						// 3".
						garnishSb.append(String.format(Locale.CHINA,"%s(%.1f) x %.0f   ",garnish.name,garnish.price,garnish.amount));
					}
					garnishView.setText(garnishSb.toString());
					itemsLinear.addView(garnishHolder);
					itemsLinear.setVisibility(View.VISIBLE);
				}else{
					itemsLinear.setVisibility(View.GONE);
				}

				boolean hasStrikeThrough = false;
				if (billItem.getStateCode() == 5
						|| billItem.getStateCode() == 6) {
					hasStrikeThrough = true;
				}
				titleView.getPaint().setStrikeThruText(hasStrikeThrough);
				priceView.getPaint().setStrikeThruText(hasStrikeThrough);
				amountView.getPaint().setStrikeThruText(hasStrikeThrough);

				billItemsRoot.addView(root);
			}
		}

		// This is the first total computed with both the items and the payments loaded.
		refreshTotals();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the menu item id, which onOptionsItemSelected matches
		// on.
		MenuItem menuItem = menu.add(Menu.NONE, R.string.title_activity_waiter_check_out_setting, Menu.NONE, R.string.title_activity_waiter_check_out_setting);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setIcon(R.drawable.ic_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.string.title_activity_waiter_check_out_setting:
				Intent intent = new Intent(this, CheckOutSettingActivity.class);
				startActivityForResult(intent,1010);
				break;
		}
		// Returns false even after handling the home or settings item.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page view begun in onResume.
		MobclickAgent.onPageEnd("WaiterCheckOutActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("WaiterCheckOutActivity");
		MobclickAgent.onResume(this);
	}
}
