/*
 * Edits kitchen printing settings held in a KitchenPrinterSettings object built from the data
 * store. These cover a default printer, an optional printer per menu category, a check-bill
 * printer, switches for menu printing, check-bill printing and automatic status update, and the
 * menu print style. Printer choices go through AskPrintDialog with startActivityForResult, and
 * request code 1, 2 or 3 tells onActivityResult which target to fill. Edits set modified, which
 * makes back ask whether to save; saveSettings validates, copies the view state into settings and
 * persists it. On a first run back and home are ignored, so confirm is the only way out.
 */
package com.brinotro.diandian.ui.kitchen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.ui.AskPrintDialog;
import com.brinotro.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KitchenPrinterSettingActivity extends Activity
		implements
			View.OnClickListener,
			CompoundButton.OnCheckedChangeListener {

	/**
	 * Loaded once in onCreate. Edits change its fields in memory, and only saveSettings() persists
	 * them.
	 */
	private KitchenPrinterSettings settings;

	private Switch printerSwitch;
	private Switch doingAfterPrintedSwitch;

	private LocalCacheStore dataManager;

	/**
	 * One row of the per-category list. A null printer makes the row show the default-printer
	 * label, and the value goes into printerMap as it is on save.
	 */
	final class PrinterEntry {
		public PrinterEntry(Category category, PrinterConfig printer) {
			this.category = category;
			this.printer = printer;
		}
		public Category category;
		public PrinterConfig printer;
	}

	/**
	 * The chosen printer comes back in onActivityResult under requestCode: 1 for the default
	 * printer, 2 for the check bill, 3 for the row in currentEntry.
	 */
	final void pickPrinter(int requestCode) {
		Intent intent = new Intent(this, AskPrintDialog.class);
		String title = this.getResources().getString(
				R.string.hint_not_chosen_printer);
		intent.putExtra("dialog_title", title);
		this.startActivityForResult(intent, requestCode);
	}

	/**
	 * A null printer shows the given string resource instead of a printer name.
	 */
	static void showPrinterName(Button button, PrinterConfig printer,
			int defaultNameId) {

		if (null != printer) {
			button.setText(printer.name);
		} else {
			button.setText(defaultNameId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kitchen_printer_setting);
		AppActivityManager.getInstance().pushActivity(this);

		findViewById(R.id.btn_confirm).setOnClickListener(this);

		dataManager = ((MyApp) this.getApplication()).dataStore;

		settings = new KitchenPrinterSettings(dataManager);

		// 默认打印机设置
		Button btnDefaultPrinter = (Button) findViewById(R.id.btn_default_printer);
		btnDefaultPrinter.setOnClickListener(this);
		showPrinterName(btnDefaultPrinter, settings.defaultPrinter,
				R.string.txt_not_setting);

		// 按分类设置单独的打印机
		entries = new ArrayList<KitchenPrinterSettingActivity.PrinterEntry>();
		List<Category> categories = dataManager.getCategories();
		// Rows follow the data store's category order, and each starts with whatever printer
		// settings already maps to its ID.
		for (final Category category : categories) {
			entries.add(new PrinterEntry(category, settings
					.getPrinterForCategory(category.id)));
		}
		LinearLayout menucategorys = (LinearLayout) findViewById(R.id.menucategorys);
		for (final PrinterEntry entry : entries) {
			View item = this.getLayoutInflater().inflate(
					R.layout.kitchen_printer_setting_list_item,
					menucategorys, false);

			TextView txtCaption = (TextView) item
					.findViewById(R.id.txt_caption);
			Button btnPrinter = (Button) item.findViewById(R.id.btn_printer);
			txtCaption.setText(entry.category.caption);
			// The tag carries the row's entry to the click listener, which copies it into
			// currentEntry.
			btnPrinter.setTag(entry);

			showPrinterName(btnPrinter, entry.printer,
					R.string.title_default_printer);

			btnPrinter.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {

					String items[] = {
							getResources().getString(
									R.string.title_default_printer),
							getResources().getString(
									R.string.title_select_printer)};

					// These name the row tapped last, so the request-code 3 result is written to
					// that row's entry and button.
					currentEntry = (PrinterEntry) v.getTag();
					currentButton = (Button) v;
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							KitchenPrinterSettingActivity.this);
					dialog.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								DialogInterface dialog,
								int which) {
							// Either choice counts as an edit, even if the printer picker is later
							// cancelled.
							modified = true;
							switch (which) {
								case 0:
									// Clearing the printer puts the row back to the default label,
									// and on save null is stored for this category.
									currentEntry.printer = null;
									showPrinterName(currentButton,
											null,
											R.string.title_default_printer);
									break;
								case 1:
									pickPrinter(3);
									break;
							}
						}
					});
					dialog.create().show();
				}
			});

			menucategorys.addView(item);
		}

		printerSettingPanel = findViewById(R.id.menucategory_printer_setting);
		// Category printers and the check-bill area are shown only while menu printing is on, and
		// printer_switch toggles both the same way later.
		printerSettingPanel
				.setVisibility(settings.printMenu ? View.VISIBLE : View.GONE);
		findViewById(R.id.check_bill_layout)
				.setVisibility(
						settings.printMenu ? View.VISIBLE : View.GONE);

		// 设置结账单的打印机
		checkBillPanel = findViewById(R.id.check_bill_setting);
		checkBillPanel
				.setVisibility(settings.printCheckBill
						? View.VISIBLE
						: View.GONE);
		checkBillButton = (Button) findViewById(R.id.btn_check_bill_printer);
		checkBillButton.setOnClickListener(this);
		if (null != settings.checkBillPrinter) {
			checkBillButton.setText(settings.checkBillPrinter.name);
		} else {
			checkBillButton.setText(R.string.txt_not_setting);
		}

		// 设置“打印结账单”的开关
		checkBillSwitch = (Switch) findViewById(R.id.switch_print_check_bill);
		// Each switch gets its initial state before its listener is attached, so loading the
		// screen does not set modified.
		checkBillSwitch.setChecked(settings.printCheckBill);
		checkBillSwitch.setOnCheckedChangeListener(this);

		printerSwitch = (Switch) findViewById(R.id.printer_switch);
		printerSwitch.setChecked(settings.printMenu);
		printerSwitch.setOnCheckedChangeListener(this);

		doingAfterPrintedSwitch = (Switch) findViewById(R.id.set_to_doing_after_printed);
		doingAfterPrintedSwitch
				.setChecked(settings.autoSetMenuDoing);
		doingAfterPrintedSwitch.setOnCheckedChangeListener(this);

		// 设置点菜打印的样式
		Spinner printModeSpinner = (Spinner) this
				.findViewById(R.id.spn_menu_print_style);
		final List<Map<String, String>> styles = new ArrayList<Map<String, String>>();
		int style = settings.printMenuStyle;

		Map<String, String> item = new HashMap<String, String>();
		item.put("value", "0");
		item.put("text", "按菜品打印");
		styles.add(item);

		item = new HashMap<String, String>();
		item.put("value", "1");
		item.put("text", "按订单打印");
		styles.add(item);

		SimpleAdapter adapter = new SimpleAdapter(this, styles,
				android.R.layout.simple_list_item_1, new String[]{"text"},
				new int[]{android.R.id.text1});
		printModeSpinner.setAdapter(adapter);
		printModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view,
					int position,
					long id) {
				// The position picks the value string: position 1 gives "1", so printMenuStyle
				// becomes 1.
				settings.printMenuStyle = Integer.valueOf(styles.get(position).get("value"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The stored style doubles as the spinner position, which works because the values 0 and 1
		// match their list indexes.
		printModeSpinner.setSelection(style, true);
	}

	private ArrayList<PrinterEntry> entries;
	Button currentButton;
	PrinterEntry currentEntry;

	private Button checkBillButton;
	private View printerSettingPanel;
	private View checkBillPanel;
	private Switch checkBillSwitch;
	/**
	 * Set by any printer choice or switch change; when it is set, back asks whether to save.
	 */
	boolean modified = false;

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {

		switch (requestCode) {
			case 1 : {
				// A cancelled pick or a missing printer leaves the old printer and label, though
				// any RESULT_OK still sets modified.
				if (Activity.RESULT_OK == resultCode) {
					modified = true;
					PrinterConfig printer = AskPrintDialog
							.getPrinterExtra(data);
					if (null != printer) {
						this.settings.defaultPrinter = printer;

						Button button = (Button) findViewById(R.id.btn_default_printer);
						showPrinterName(button, printer, R.string.txt_not_setting);
					}
				}
			}
				break;
			case 2 : {
				if (Activity.RESULT_OK == resultCode) {
					modified = true;
					PrinterConfig printer = AskPrintDialog
							.getPrinterExtra(data);
					if (null != printer) {
						this.settings.checkBillPrinter = printer;

						Button button = (Button) findViewById(R.id.btn_check_bill_printer);
						showPrinterName(button, printer, R.string.txt_not_setting);
					}
				}
			}
				break;
			case 3 : {
				if (Activity.RESULT_OK == resultCode) {
					modified = true;
					PrinterConfig printer = AskPrintDialog
							.getPrinterExtra(data);
					if (null != printer) {
						this.currentEntry.printer = printer;

						showPrinterName(currentButton, printer,
								R.string.title_default_printer);
					}
				}
			}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		modified = true;
		switch (buttonView.getId()) {
			case R.id.printer_switch :
				printerSettingPanel.setVisibility(isChecked
						? View.VISIBLE
						: View.GONE);
				findViewById(R.id.check_bill_layout)
						.setVisibility(isChecked
								? View.VISIBLE
								: View.GONE);
				// “关闭打印”的情况下，“打印完成后自动更新状态”也强制关闭
				if (!isChecked) {
					// If the auto-status switch was on, this calls onCheckedChanged again through
					// the default branch, which only sets modified.
					doingAfterPrintedSwitch.setChecked(false);
				}
				break;
			case R.id.switch_print_check_bill :
				checkBillPanel
						.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				break;
			default :
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// During a first run back is swallowed, so the settings have to be confirmed.
			if (dataManager.isFirstRun()) {
				return true;
			} else if (modified) {
				// With unsaved edits, back asks whether to save. No closes the screen; yes closes it
				// once the save passes its checks.
				if (modified) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(this)
							.setTitle(R.string.title_dlg_ask_to_save)
							.setPositiveButton(
									R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(
												DialogInterface dialog,
												int which) {
											if (saveSettings())
												finish();
										}
									});

					dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					}).create().show();
				}
				return true;
			}
		}
		// Without edits back behaves normally.
		return super.onKeyDown(keyCode, event);
	}

	final boolean saveSettings() {

		boolean closable = true;

		// Menu printing needs a default printer. If none is set, nothing is written and false
		// keeps the screen open.
		if (printerSwitch.isChecked() && null == this.settings.defaultPrinter) {
			ToastUtil.show(this,
					R.string.kitchen_default_printer_not_selected);
			closable = false;
		} else {

			// 设置按分类打印的打印机
			for (PrinterEntry entry : entries) {
				// printerMap is created only when needed, and it gets an entry for every row, with
				// null for rows left on the default.
				if (null == settings.printerMap) {
					settings.printerMap = new HashMap<>();
				}
				settings.printerMap.put(entry.category.id,
						entry.printer);
			}

			// 设置接单后是否自动打印
			settings.printMenu = printerSwitch.isChecked();

			// 设置打印完成后是否自动更新状态
			settings.autoSetMenuDoing = doingAfterPrintedSwitch.isChecked();

			// 检查是否选择了结账单的打印机
			settings.printCheckBill = checkBillSwitch.isChecked();
			// The settings fields already hold the new values in memory at this point. Only
			// settings.saveSettings() below persists them, so a missing check-bill printer stops
			// the write and keeps the screen open.
			if (checkBillSwitch.isChecked() && null == settings.checkBillPrinter) {
				ToastUtil.show(this,
						R.string.kitchen_check_bill_printer_not_selected);
				closable = false;
			} else {

				settings.saveSettings();

				if (dataManager.isFirstRun()) {
					dataManager.savePref("kitchen_first_run", "true");
				}
			}
		}

		return closable;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_default_printer :
				pickPrinter(1);
				break;
			case R.id.btn_check_bill_printer :
				pickPrinter(2);
				break;
			case R.id.btn_confirm :
				// Result 1 is set and the screen closed only after a successful save.
				if (saveSettings()) {
					this.setResult(1);
					this.finish();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home : {
				// Home is ignored on a first run, as back is.
				if (!dataManager.isFirstRun()) {
					this.finish();
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppActivityManager.getInstance().removeActivity(this);
	}

}
