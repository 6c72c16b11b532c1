/*
 * Lists the printers stored locally as misc records of type 0 and lets the admin add, edit or
 * delete them. loadPrinters builds the printers list from the data store and makes it the
 * adapter's data, so a long-pressed position indexes the same Printer shown in that row. Add and
 * edit both go through showPrinterDialog, which sends a MiscTask, while delete sends one directly.
 * Each task reports to PrinterCallback, which shows a toast and calls loadPrinters again so the
 * list matches the store after the change.
 */
package com.brinotro.diandian.ui.admin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.model.Printer;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.task.MiscTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The network printers of the restaurant (misc records of type 0, read by AskPrintDialog and the
 * kitchen). The action-bar item adds one, a long press edits or deletes one.
 */
public class AdminPrinterActivity extends ListActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Rebuilt from scratch on each load and used as the adapter's backing list, so list positions
     * and indexes here match.
     */
    List<Printer> printers;
    /**
     * The dialog last built by showPrinterDialog. Its button listener reads this field to report
     * the validation outcome to DialogUtils.setShowing.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the manager holds this activity only while
        // it lives.
        AppActivityManager.getInstance().pushActivity(this);
        getActionBar().setHomeButtonEnabled(true);
        getListView().setOnItemLongClickListener(this);
        loadPrinters();
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    void loadPrinters() {
        printers = new ArrayList<Printer>();
        // Records for which Printer.fromRecord returns null are left out, so the list can be
        // shorter than the stored type-0 records.
        for (SyncRecord record : ((MyApp) getApplication()).dataStore.loadMiscByType(0)) {
            Printer printer = Printer.fromRecord(record);
            if (printer != null) {
                printers.add(printer);
            }
        }
        // An ArrayAdapter with simple_list_item_1 shows each Printer's toString as the row text.
        setListAdapter(new ArrayAdapter<Printer>(this, android.R.layout.simple_list_item_1, printers));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the id onOptionsItemSelected checks to open the add dialog, so both places
        // must change together.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_add).setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 1:
                showPrinterDialog(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Printer printer = printers.get(position);
        // Choice 0 edits the printer; any other choice deletes it by its recordId.
        new AlertDialog.Builder(this).setTitle(printer.name).setItems(new String[]{"编辑", "删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (which == 0) {
                    showPrinterDialog(printer);
                } else {
                    new MiscTask(AdminPrinterActivity.this, new PrinterCallback(AdminPrinterActivity.this)).delete(printer.recordId);
                }
            }
        }).create().show();
        return true;
    }

    /**
     * Name and IP are required. A null printer adds a new record.
     */
    void showPrinterDialog(final Printer printer) {
        View view = LayoutInflater.from(this).inflate(R.layout.admin_printer_info, null);
        final EditText nameEdit = (EditText) view.findViewById(R.id.edt_name);
        final EditText ipEdit = (EditText) view.findViewById(R.id.edt_ip);
        final EditText portEdit = (EditText) view.findViewById(R.id.edt_port);
        final EditText modelEdit = (EditText) view.findViewById(R.id.edt_model);
        final Spinner paperSpinner = (Spinner) view.findViewById(R.id.spn_paper_size);
        // The spinner position is the printer's paperSize. It is set from paperSize on edit and
        // saved from getSelectedItemPosition, so the order of the array resource defines the
        // stored values.
        paperSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.admin_printer_paper_sizes,
                android.R.layout.simple_spinner_dropdown_item));
        if (printer != null) {
            nameEdit.setText(printer.name);
            ipEdit.setText(printer.ip);
            portEdit.setText(String.valueOf(printer.port));
            modelEdit.setText(printer.model);
            paperSpinner.setSelection(printer.paperSize);
        }
        dialog = DialogUtils.showViewDialog(printer != null ? "修改打印机" : "添加打印机", view, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Any button other than the positive one ends here without saving.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    DialogUtils.setShowing(dialog, true);
                    return;
                }
                String name = nameEdit.getText().toString();
                String ip = ipEdit.getText().toString();
                String port = portEdit.getText().toString();
                // Only the first empty field among name, IP and port gets the error and focus. For
                // example, with the name filled and IP and port empty, only the IP field is
                // marked. The model may stay empty.
                EditText focus = TextUtils.isEmpty(name) ? nameEdit : TextUtils.isEmpty(ip) ? ipEdit : TextUtils.isEmpty(port) ? portEdit : null;
                if (focus != null) {
                    focus.setError(getString(R.string.error_field_required));
                    focus.requestFocus();
                    DialogUtils.setShowing(dialog, false);
                    return;
                }
                DialogUtils.setShowing(dialog, true);
                // Editing keeps the old recordId, so the update replaces that record; a new
                // printer gets null and is saved as a fresh record.
                Printer p = new Printer(printer != null ? printer.recordId : null, name, ip, Integer.valueOf(port),
                        modelEdit.getText().toString(), paperSpinner.getSelectedItemPosition());
                MiscTask task = new MiscTask(AdminPrinterActivity.this, new PrinterCallback(AdminPrinterActivity.this));
                if (printer != null) {
                    task.update(p.recordId, p.toJson());
                } else {
                    // Type 0 is the type loadPrinters reads, so the new printer appears after the
                    // reload.
                    task.save(null, p.toJson(), 0, null);
                }
            }
        });
        dialog.show();
    }

    final class PrinterCallback extends TaskCallback {
        public PrinterCallback(Context context) {
            super(context);
        }

        @Override
        protected void handleResult(int taskType, Object value) {
            // The task may finish after the activity has begun closing; in that case no toast or
            // reload is done.
            if (isFinishing()) {
                return;
            }
            // Task type 2 is taken as a delete and any other type as a save.
            ToastUtil.show(AdminPrinterActivity.this, taskType == 2 ? "删除打印机成功" : "保存打印机成功");
            loadPrinters();
        }
    }
}
