/*
 * Dialog-style activity that lets the user pick one printer and returns it as a PrinterConfig
 * extra "printer", plus the checkbox state "checked" when a checkbox text was passed. Row 0 of the
 * list is always the Bluetooth printer and rows 1..n are the network printers built from misc
 * records of type 0, so selectedIndex uses row numbers, with -1 meaning nothing is picked. The
 * Bluetooth device is seeded from the saved "bluetooth_printer" config or from the default
 * printer, and it can be changed through BluetoothPrinterSelector, which is started with request
 * code 1 and read back in onActivityResult.
 */
package com.brinotro.diandian.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.model.Printer;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printer.Printer.PrinterType;
import com.brinotro.diandian.printing.receipt.PrintUtils;
import com.brinotro.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 输入参数：
 * <ul>
 * <li>dialog_title</li>
 * <li>default_printer 默认的打印机</li>
 * <li>cancel_button_text</li>
 * <li>ok_button_text</li>
 * <li>checkbox_text</li>
 * </ul>
 * <p/>
 * 返回值：
 * <ul>
 * <li>printer 选中的打印机</li>
 * <li>checked 复选框的选中状态</li>
 * </ul>
 */
public class AskPrintDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private CheckBox checkBox;
    /**
     * Network printers backing rows 1..n; row r shows printers.get(r - 1).
     */
    private List<Printer> printers;

    /**
     * 默认打印机
     */
    private PrinterConfig defaultPrinter;

    /**
     * 当前选中的索引
     */
    private int selectedIndex = -1;

    /**
     * Current Bluetooth choice. A null MAC means no Bluetooth printer is chosen yet, which both
     * the confirm button and the row-0 click check before going on.
     */
    private String bluetoothName;
    private String bluetoothMac;

    private BaseAdapter adapter = new BaseAdapter() {

        // Radio buttons in separate rows are not grouped, so the adapter keeps the one checked
        // button here and unchecks it when another row gets checked.
        private RadioButton checkedRadio;

        @Override
        public int getCount() {
            // One extra row in front of the network printers for the Bluetooth entry, so two
            // printers give three rows.
            return printers.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : printers.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                // The initial check and the row click listener are set up only when a row is
                // inflated; a recycled row keeps its listener, which reads the current position
                // from the tag.
                convertView = LayoutInflater.from(AskPrintDialog.this).inflate(
                        R.layout.select_printer_item, parent, false);
                holder = new ViewHolder();
                holder.radioButton = (RadioButton) convertView.findViewById(android.R.id.text1);
                holder.settingIcon = (ImageView) convertView.findViewById(R.id.setting);

                convertView.setTag(holder);

                // Preselects the row chosen from the default printer in onCreate.
                if (selectedIndex == position) {
                    checkRadio(holder.radioButton);
                }

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The position is taken from the holder rather than a captured value,
                        // because the view may since have been bound to another row.
                        ViewHolder holder = (ViewHolder) view.getTag();
                        checkRadio(holder.radioButton);
                        selectedIndex = holder.position;
                        // Forwarded so that clicking the Bluetooth row with no MAC yet opens the
                        // selector.
                        onItemClick(listView, view, selectedIndex, 0);
                    }
                });
            }
            // Refreshed on every bind, since recycled views move between positions.
            holder.position = position;

            // for bluetooth printer item
            if (position == 0) {
                String text = getResources().getString(R.string.printer_bluetooth);
                if (bluetoothName != null) {
                    // Shows the chosen device name in parentheses after the label.
                    text = String.format("%s(%s)", text, bluetoothName);
                }
                holder.radioButton.setText(text);

                holder.settingIcon.setVisibility(View.VISIBLE);
                holder.settingIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selects the Bluetooth row and opens the selector; the chosen device
                        // arrives later in onActivityResult.
                        selectedIndex = 0;
                        openBluetoothSelector();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                Printer printer = printers.get(position - 1);
                holder.radioButton.setText(printer.name);

                holder.settingIcon.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private void checkRadio(RadioButton radioButton) {
            if (radioButton != checkedRadio) {
                if (checkedRadio != null) {
                    checkedRadio.setChecked(false);
                }
                radioButton.setChecked(true);
                checkedRadio = radioButton;
            }
        }

        final class ViewHolder {
            RadioButton radioButton;
            ImageView settingIcon;
            int position;
        }
    };

    /**
     * Get the printer selected by user
     */
    public static PrinterConfig getPrinterExtra(Intent intent) {
        // Returns null when there is no intent, or when its "printer" extra is missing or is not a
        // PrinterConfig.
        if (intent != null) {
            Serializable obj = intent.getSerializableExtra("printer");
            if (obj != null && obj instanceof PrinterConfig) {
                return (PrinterConfig) obj;
            }
        }
        return null;
    }

    private void openBluetoothSelector() {
        Intent intent = new Intent(AskPrintDialog.this, BluetoothPrinterSelector.class);
        intent.putExtra("device_name", bluetoothName);
        intent.putExtra("device_mac", bluetoothMac);
        // Request code 1 is the one onActivityResult handles; the current name and MAC are passed
        // so the selector can show them.
        startActivityForResult(intent, 1);
    }

    private void finishWithResult(int resultCode, PrinterConfig printerConfig) {
        Intent data = new Intent();
        if (printerConfig != null) {
            data.putExtra("printer", printerConfig);
        }

        // The checkbox is visible only when checkbox_text was given, so "checked" is absent
        // otherwise.
        if (checkBox.getVisibility() == View.VISIBLE) {
            data.putExtra("checked", checkBox.isChecked());
        }

        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Any result other than cancel replaces the Bluetooth choice and rebinds row 0 to
                // show the new name.
                if (resultCode != Activity.RESULT_CANCELED) {
                    bluetoothName = data.getStringExtra("device_name");
                    bluetoothMac = data.getStringExtra("device_mac");

                    adapter.notifyDataSetChanged();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                finishWithResult(RESULT_CANCELED, null);
                break;
            case R.id.confirm: {
                // Nothing is picked yet: show a hint and keep the dialog open.
                if (selectedIndex < 0) {
                    ToastUtil.showToast(this, R.string.hint_not_chosen_printer);
                }
                else {
                    PrinterConfig printerConfig;
                    if (selectedIndex == 0) {
                        // The Bluetooth row has no device yet: show a hint, open the selector and
                        // leave the switch without finishing, so the user confirms again after
                        // choosing.
                        if (bluetoothMac == null) {
                            ToastUtil.showToast(this, R.string.hint_not_chosen_bluetooth_printer);
                            openBluetoothSelector();

                            break;
                        }
                        
                        printerConfig = new PrinterConfig(bluetoothMac, bluetoothName, 0);
                    }
                    else {
                        // The row number minus one gives the index into printers.
                        Printer printer = printers.get(selectedIndex - 1);
                        printerConfig = new PrinterConfig(printer);
                    }

                    finishWithResult(RESULT_OK, printerConfig);
                }
            }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.waiter_ask_print_view);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        {
            String title = intent.getStringExtra("dialog_title");
            if (title != null)
                ((TextView) findViewById(R.id.title)).setText(title);
        }

        {
            Serializable extra = intent.getSerializableExtra("default_printer");
            if (extra != null && extra instanceof PrinterConfig)
                defaultPrinter = (PrinterConfig) extra;
        }

        String cancelText = intent.getStringExtra("cancel_button_text");
        String okText = intent.getStringExtra("ok_button_text");
        String checkboxText = intent.getStringExtra("checkbox_text");

        DataManager store = ((MyApp) getApplication()).dataStore;
        
        // The saved Bluetooth printer is the first source for the device; a Bluetooth default
        // printer below overrides it.
        PrinterConfig bluetoothConfig = PrintUtils.findPrinterConfig(store, "bluetooth_printer");
        if (bluetoothConfig != null) {
            bluetoothMac = bluetoothConfig.address;
            bluetoothName = bluetoothConfig.name;
        }
        
        List<SyncRecord> records = store.loadMiscByType(0);
        printers = new ArrayList<Printer>();
        for (int i = 0; i < records.size(); i++) {
            SyncRecord record = records.get(i);
            Printer printer = Printer.fromRecord(record);
            // Records that do not yield a Printer are skipped.
            if (printer == null) continue;
            printers.add(printer);

            // 选中默认的打印机
            if (defaultPrinter != null && defaultPrinter.type == PrinterType.INET_PRINTER && printer.recordId.equals(defaultPrinter.address)) {
                // A network default printer is matched when its address equals the record id; the
                // row chosen is the loop index plus one, because row 0 is the Bluetooth entry.
                selectedIndex = i + 1;
            }
        }
        
        if (defaultPrinter != null && defaultPrinter.type == PrinterType.BLUETOOTH_PRINTER) {
            // A Bluetooth default selects row 0 and replaces the saved device name and MAC.
            selectedIndex = 0;
            bluetoothName = defaultPrinter.name;
            bluetoothMac = defaultPrinter.address;
        }

        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        checkBox = (CheckBox) findViewById(R.id.my_check_box);

        Button cancelButton = (Button) findViewById(R.id.cancel);
        Button okButton = (Button) findViewById(R.id.confirm);

        if (cancelText != null)
            cancelButton.setText(cancelText);

        if (okText != null)
            okButton.setText(okText);

        // Without checkbox text the checkbox is hidden, which also drops "checked" from the
        // result.
        if (checkboxText != null)
            checkBox.setText(checkboxText);
        else
            checkBox.setVisibility(View.GONE);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the Bluetooth row acts here, opening the selector when no MAC is set; the selection
        // itself is made by the row click listener.
        if (position == 0) {
            if (bluetoothMac == null) {
                openBluetoothSelector();
            }
        }
    }
}
