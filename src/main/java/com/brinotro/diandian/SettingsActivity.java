/*
 * Shows a role-dependent settings list and applies each change, either straight to the settings
 * stores or after a helper activity returns. SettingsAdapter builds the rows from the stored user
 * type, and onListItemClick handles taps on the plain rows. Each auto-print switch opens
 * AskPrintDialog with its own request code, and onActivityResult saves the chosen printer or
 * unchecks that switch on cancel. So the adapter must have created a switch before its result
 * arrives. Clearing bills runs through BillTask, whose ClearBillsCallback shares the dialog and
 * password field with the click handler.
 */
package com.brinotro.diandian;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.api.ErrorCodes;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.printer.PrinterConfig;
import com.brinotro.diandian.printing.receipt.PrintUtils;
import com.brinotro.diandian.settings.MergeType;
import com.brinotro.diandian.setting.SettingsStore;
import com.brinotro.diandian.setting.SettingsStore.CheckoutPrintBillAction;
import com.brinotro.diandian.task.BillTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.ui.AskPrintDialog;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.Logger;
import com.brinotro.util.Ref;
import com.brinotro.util.ToastUtil;

import java.util.ArrayList;

public class SettingsActivity extends ListActivity {

    /**
     * Holds the typed settings: auto-print flags, the checkout print action and the kitchen merge
     * mode. Created once in onCreate.
     */
    private SettingsStore settingsManager;
    /**
     * The application-wide store taken from MyApp in onCreate. It holds the user type, device IDs
     * and the saved printer configs.
     */
    LocalCacheStore preferenceStore;
    /**
     * Set each time the clear-bills dialog is built. ClearBillsCallback reads it to show a
     * wrong-password error, so it must belong to the dialog currently on screen.
     */
    EditText passwordInput;
    /**
     * Kept so ClearBillsCallback can release and dismiss the dialog once the task finishes.
     */
    private AlertDialog clearBillsDialog;

    /**
     * Set by getView so onActivityResult can uncheck the switch when the printer picker is
     * cancelled. Stays null for user types that have no waiter rows.
     */
    private Switch waiterAutoPrintSwitch;
    private Switch checkoutAutoPrintSwitch;

    /**
     * Request code 1 comes from the checkout switch and 2 from the waiter switch. On OK with a
     * printer, that printer is saved under the matching key and the feature is turned on. With no
     * printer returned, nothing is saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
        case  1:
            // Choosing a printer sets the checkout action to TWO, the only value getView shows as
            // checked.
            if (Activity.RESULT_OK==resultCode) {
                PrinterConfig printer = AskPrintDialog.getPrinterExtra(data);
                if (printer!=null) {
                    PrintUtils.savePrinterConfig(preferenceStore, "checkout_default_pritner", printer);
                    settingsManager.setCheckoutPrintBillAction(CheckoutPrintBillAction.TWO);
                }
            } else if (Activity.RESULT_CANCELED==resultCode) {
                // Unchecking fires the switch's own listener with false, which stores action ONE.
                // A cancel therefore also turns the stored setting off.
                if (checkoutAutoPrintSwitch!=null) {
                    checkoutAutoPrintSwitch.setChecked(false);
                }
            }
            break;
        case  2:
            if (Activity.RESULT_OK==resultCode) {
                PrinterConfig printer = AskPrintDialog.getPrinterExtra(data);
                if (printer!=null) {
                    PrintUtils.savePrinterConfig(preferenceStore, "waiter_default_printer", printer);
                    settingsManager.setAutoPrintBill(true);
                }
            } else if (Activity.RESULT_CANCELED==resultCode) {
                // As with the checkout switch, unchecking runs the listener's else branch, which
                // stores auto-print as false.
                if (waiterAutoPrintSwitch!=null) {
                    waiterAutoPrintSwitch.setChecked(false);
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the app-wide manager so finishAll on logout can close it.
        // onDestroy removes it again.
        AppActivityManager.getInstance().pushActivity(this);

        // Enables the action-bar home button, which onOptionsItemSelected handles by finishing.
        getActionBar().setHomeButtonEnabled(true);

        settingsManager = new SettingsStore(this);
        // preferenceStore must be assigned before the adapter is built, because the
        // SettingsAdapter constructor reads the user type from it.
        preferenceStore = ((MyApp) getApplication()).dataStore;

        getListView().setAdapter(new SettingsAdapter());
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * private runnable to check version update
     */
    private Runnable checkVersionTask = new Runnable() {
        // Runs on a worker thread started from the version-info row, since it makes a network
        // call. Code 200 opens AppUpdateActivity as a recommended update that carries the new
        // version. Code 201 opens it as a required update with no version extra. Code 202 shows an
        // up-to-date toast on the UI thread. Any other code does nothing.
        public void run() {
            ApiClient client = new ApiClient();
            try {    
                /* the newest version is returned through the Ref object, the result tells the update type (must or recommended) */
                Ref<Integer> versionCode = new Ref<Integer>();
                PackageManager pm = getPackageManager();
                PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
                // The installed versionCode is sent. The newest version comes back through
                // versionCode.value, and the return value selects the case below.
                int result = client.getAppVersion(pinfo.versionCode, versionCode);
                if ((200 == result) || (201 == result)) {
                    Intent intent = new Intent(SettingsActivity.this, AppUpdateActivity.class);
                    switch (result) {
                    case 200:
                        // 非强制更新
                        intent.setAction("recommend_update");
                        intent.putExtra("param_new_version", versionCode.value.toString());
                        break;
                    case 201:
                        // 强制更新
                        intent.setAction("must_update");
                    }
                    SettingsActivity.this.startActivity(intent);
                } else if (202 == result) {
                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(SettingsActivity.this, "已是最新版本");
                        }
                    });
                }
            } catch (Exception ex) {
                // 升级检查失败
                Logger.getInstance().log("LoginActivity.AppNewCheckRunnable", ex.getMessage());
            }
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Each adapter item is a string resource ID, so the tapped row's title ID picks the
        // action.
        int titleId = (Integer)getListView().getItemAtPosition(position);
        switch (titleId) {
        case R.string.settings_clear_all_bills:
            LayoutInflater inflater = LayoutInflater.from(this);
            // A new view, and so a new passwordInput, is inflated on every tap, which keeps the
            // field tied to the dialog being shown.
            View view = inflater.inflate(R.layout.admin_confirm_clear_bills_view, null);
            passwordInput = (EditText)view.findViewById(R.id.edt_password);
            clearBillsDialog = new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setView(view)
                .setNegativeButton( android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The dialog is passed to setShowing with false before validation.
                                // ClearBillsCallback later passes true and then dismisses it.
                                DialogUtils.setShowing(dialog, false);
                                String password = passwordInput.getText().toString();
                                // An empty password never reaches BillTask. The field shows a
                                // required-field error instead.
                                if (password!=null && !"".equals(password)) {
                                    // The clear runs through BillTask. ClearBillsCallback gets
                                    // this activity as its context, which its error handler later
                                    // casts back to SettingsActivity.
                                    new BillTask(SettingsActivity.this, new ClearBillsCallback(SettingsActivity.this))
                                    .clearBills(password);
                                } else {
                                    passwordInput.setError(getString(R.string.error_field_required));
                                    passwordInput.requestFocus();
                                }
                            }
                        })
                        .setPositiveButton( android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // On the cancel button the dialog is passed to setShowing with
                                // true, as ClearBillsCallback does before dismissing.
                                DialogUtils.setShowing(dialog, true);
                            }
                        })
                        .create();
            clearBillsDialog.show();
            break;
        case R.string.settings_change_password:
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
            break;
        case R.string.settings_device_logout:
            DialogUtils.showMessageDialog("提示", "确定退出登录吗？", this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button logs out. Any other button just closes the
                            // message dialog.
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only user types 1, 2 and 3 clear the device registration. For 0,
                                // 4 and any other type the switch falls to the default and skips
                                // it, but the toast, login screen and finishAll still follow.
                                int userType = preferenceStore.getIntPref("UserType", -1);
                                switch (userType) {
                                case 1:     // Waiter
                                case 2:     // Kitchener
                                case 3:
                                    String deviceId = preferenceStore.getDevicePref(DataManager.DEVICEID);
                                    // The device ID is copied to OldDeviceID before DeviceID is
                                    // cleared, so the ID survives if the server delete fails.
                                    preferenceStore.savePref("OldDeviceID", deviceId);
                                    preferenceStore.savePref("DeviceID", null);
                                    preferenceStore.savePref("UserType", "-1");
                                    if (null!=deviceId) {
                                        // The device is deleted on a background thread.
                                        // OldDeviceID is cleared only after deleteDevice returns
                                        // without throwing. On failure the stack trace is printed
                                        // and OldDeviceID stays set.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ApiClient apiClient = new ApiClient();
                                                try {
                                                    apiClient.deleteDevice(deviceId);
                                                    preferenceStore.savePref("OldDeviceID", null);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }
                                // Case 3 falls through to here, so after the device steps it
                                // simply leaves the inner switch.
                                default:
                                    break;
                                }
                                ToastUtil.show(SettingsActivity.this, "退出登录成功");
                                // The login screen is started before finishAll, so the app still
                                // has an activity to show once every registered one closes.
                                Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                                SettingsActivity.this.startActivity(intent);
                                AppActivityManager.getInstance().finishAll();
                                break;
                            default:
                                break;
                            }
                        }
                    }).show();
            break;
        case R.string.settings_version_info:
            ToastUtil.show(this, "正在检查更新...");
            // The check runs off the UI thread. checkVersionTask posts its own toast back with
            // runOnUiThread.
            new Thread(this.checkVersionTask).start();
            break;
        case R.string.settings_kitchen_food_merge_mode:
            // A separate SettingsStore is used here, but the list is refreshed after saving so the
            // spinner row rereads the new mode from settingsManager.
            SettingsStore settingsStore = new SettingsStore(SettingsActivity.this);
            // The stored mode's ordinal marks the preselected choice. This assumes
            // MergeType.names() lists the modes in ordinal order.
            final int checkedItem = settingsStore.getKitchenMergeMode().ordinal();
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, MergeType.names());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_kitchen_food_merge_mode);
            builder.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int mergeType) {
                    // The tapped index is turned back into a MergeType and saved.
                    // notifyDataSetChanged then redraws the rows, so the spinner shows the new
                    // mode.
                    settingsStore.setKitchenMergeMode(MergeType.ofIndex(mergeType));
                    ((SettingsAdapter)getListView().getAdapter()).notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            {
                // Finishing on the home button still falls through to super, and its return value
                // is passed on.
                this.finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists string resource IDs as items, and getView builds each row's view from that ID. The
     * rows are fixed when the adapter is built, so a change of user type only shows in a new
     * activity.
     */
    private final class SettingsAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
        private ArrayList<Integer> items = new ArrayList<Integer>();

        public SettingsAdapter() {
            // Example: type 1 or 3 gives notification, waiter auto-print and checkout auto-print,
            // then the three shared rows, six in all. Type 2 gives four rows, with merge mode
            // first. Types 0 and 4 get clear-bills plus the shared rows. Any other type gets only
            // the three shared rows.
            int userType = preferenceStore.getIntPref("UserType", -1);
            switch (userType) {
            case 1:     // Waiter
            case 3:
                items.add(R.string.settings_food_completed_notification);
                items.add(R.string.settings_waiter_auto_print_bill);
                items.add(R.string.settings_waiter_checkout_auto_print_bill);
                break;
            case 2:     // Kitchener
                items.add(R.string.settings_kitchen_food_merge_mode);
                break;
            case 0:     // Admin
            case 4:
                items.add(R.string.settings_clear_all_bills);
                break;
            default:
                break;
            }
            // These three rows are added for every user type, always last and in this order.
            items.add(R.string.settings_change_password);
            items.add(R.string.settings_version_info);
            items.add(R.string.settings_device_logout);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed resource ID, which onListItemClick casts back to Integer.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int titleId = items.get(position);
            switch (titleId) {
            case R.string.settings_waiter_auto_print_bill:
                 {
                     convertView = inflater.inflate(R.layout.my_list_item_switch, parent, false);
                     TextView txtDescription = (TextView) convertView.findViewById(R.id.my_text);
                     txtDescription.setText(getResources().getText(R.string.settings_waiter_auto_print_bill));
                     // The activity field is replaced each time this row is drawn, so
                     // onActivityResult acts on the newest switch.
                     SettingsActivity.this.waiterAutoPrintSwitch = (Switch) convertView.findViewById(R.id.my_switch);
                     // setChecked runs before the listener is attached, so showing the stored
                     // state never opens the printer picker.
                     SettingsActivity.this.waiterAutoPrintSwitch .setChecked(settingsManager.isAutoPrintBill());
                     SettingsActivity.this.waiterAutoPrintSwitch .setOnCheckedChangeListener(
                             new CompoundButton.OnCheckedChangeListener() {
                                 @Override
                                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                     // Turning the switch on does not save the setting yet. It
                                     // asks for a printer, offering the last saved waiter printer
                                     // as the default, and request code 2 carries the answer to
                                     // onActivityResult. Turning it off saves false at once.
                                     if (isChecked) {
                                         PrinterConfig printerCfg = PrintUtils.findPrinterConfig(preferenceStore, "waiter_default_printer");
                                         Intent intent = new Intent(SettingsActivity.this, AskPrintDialog.class);
                                         if (printerCfg!=null) {
                                             intent.putExtra("default_printer", printerCfg);
                                         }
                                         startActivityForResult(intent, 2);
                                     } else {
                                         settingsManager.setAutoPrintBill(isChecked);
                                     }
                                 }});
                 }
                 break;
            case R.string.settings_waiter_checkout_auto_print_bill:
                 {
                     convertView = inflater.inflate(R.layout.my_list_item_switch, parent, false);
                     TextView txtDescription = (TextView) convertView.findViewById(R.id.my_text);
                     txtDescription.setText(getResources().getText(R.string.settings_waiter_checkout_auto_print_bill));
                     SettingsActivity.this.checkoutAutoPrintSwitch = (Switch) convertView.findViewById(R.id.my_switch);
                     boolean stateChecked = false;
                     // Only action TWO shows as checked. ONE and THREE both show unchecked, so the
                     // two cannot be told apart on this row.
                     switch ( settingsManager.getCheckoutPrintBillAction()) {
                     case CheckoutPrintBillAction.ONE:
                     case CheckoutPrintBillAction.THREE:
                         stateChecked = false;
                         break;
                     case CheckoutPrintBillAction.TWO:
                         stateChecked = true;
                         break;
                     }
                     SettingsActivity.this.checkoutAutoPrintSwitch .setChecked(stateChecked);
                     SettingsActivity.this.checkoutAutoPrintSwitch .setOnCheckedChangeListener(
                             new CompoundButton.OnCheckedChangeListener() {
                                 @Override
                                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                     // Turning the switch on opens the picker with print and
                                     // don't-print button labels and the last saved checkout
                                     // printer, using request code 1. Turning it off stores action
                                     // ONE at once.
                                     if (isChecked) {
                                         String okBtnTxt = getResources().getString(R.string.action_print);
                                         String cancelBtnTxt = getResources().getString(R.string.action_dont_print);
                                         PrinterConfig printerCfg = PrintUtils.findPrinterConfig(preferenceStore, "checkout_default_pritner");
                                         Intent intent = new Intent(SettingsActivity.this, AskPrintDialog.class);
                                         if (printerCfg!=null) {
                                             intent.putExtra("default_printer", printerCfg);
                                         }
                                         if (okBtnTxt!=null) {
                                             intent.putExtra("ok_button_text", okBtnTxt);
                                         }
                                         if (cancelBtnTxt!=null) {
                                             intent.putExtra("cancel_button_text", cancelBtnTxt);
                                         }
                                         startActivityForResult(intent, 1);
                                     } else {
                                         settingsManager.setCheckoutPrintBillAction(CheckoutPrintBillAction.ONE);
                                     }
                                 }});
                 }
                 break;
            case R.string.settings_waiter_checkin_checkout:
                 {
                     convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                     TextView txtDescription = (TextView) convertView.findViewById(android.R.id.text1);
                     txtDescription.setText(getResources().getText(R.string.settings_waiter_checkin_checkout));
                 }
                                    break;
            case R.string.settings_food_completed_notification:
                    {
                        convertView = inflater.inflate(R.layout.my_list_item_switch, parent, false);
                        TextView txtDescription = (TextView) convertView.findViewById(R.id.my_text);
                        txtDescription.setText(getResources().getText(R.string.settings_food_completed_notification));
                        Switch switchBtn = (Switch) convertView.findViewById(R.id.my_switch);
                        switchBtn.setChecked(settingsManager.isFoodCompletedNotify());
                        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Writes the FoodCompletedNotify flag straight into the store's
                                // SharedPreferences with a synchronous commit. When preferences is
                                // null the toggle is not saved.
                                SettingsStore store = settingsManager;
                                if (store.preferences != null) {
                                    SharedPreferences.Editor editor = store.preferences.edit();
                                    editor.putBoolean("FoodCompletedNotify", isChecked);
                                    editor.commit();
                                }
                            }});
                    }
                    break;
            case R.string.settings_kitchen_food_merge_mode:
                    {
                        convertView = inflater.inflate(R.layout.my_list_item_spinner, parent, false);
                        TextView txtDescription = (TextView) convertView.findViewById(R.id.my_text);
                        txtDescription.setText(getResources().getText(R.string.settings_kitchen_food_merge_mode));
                        Spinner spinner = (Spinner) convertView.findViewById(R.id.my_spinner);
                        // Spinner position i stands for the mode whose ordinal is i, and ofIndex
                        // maps it back.
                        spinner.setAdapter(
                                new ArrayAdapter(SettingsActivity.this, 
                                        android.R.layout.simple_list_item_1, MergeType.names()));
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                settingsManager.setKitchenMergeMode(MergeType.ofIndex(position));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}});
                        // The selection is set after the listener is attached, so the listener may
                        // fire with the stored position and save that same mode again.
                        spinner.setSelection(settingsManager.getKitchenMergeMode().ordinal(), true);
                    }
                    break;
            case R.string.settings_change_password:
            case R.string.settings_device_logout:
            case R.string.settings_clear_all_bills:
                    {
                        convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView txtDescription = (TextView) convertView.findViewById(android.R.id.text1);
                        txtDescription.setText(getResources().getText(titleId));
                    }
                    break;
            case R.string.settings_version_info:
                    {
                        convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                        TextView txtDescription = (TextView) convertView.findViewById(android.R.id.text1);
                        try {
                            // Shows the label followed by the installed versionName in
                            // parentheses. If either lookup throws, the trace is printed and the
                            // text stays unset.
                            txtDescription.setText(String.format("%s(%s)",
                                    getResources().getText(R.string.settings_version_info),
                                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }

            return convertView;
        }

    }
    
    /**
     * Receives the outcome of BillTask.clearBills. On every path except a wrong password it
     * releases and dismisses the clear-bills dialog. Both handlers return early once the activity
     * is finishing.
     */
    final class ClearBillsCallback extends TaskCallback {

        public ClearBillsCallback(Context context) {
            super(context);
        }

        @Override
        public void handleError(final int type, final Exception ex) {
            if (SettingsActivity.this.isFinishing())
                return;
            // The context is the SettingsActivity passed in from onListItemClick, so the cast
            // holds.
            final SettingsActivity activity = (SettingsActivity)context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch ( ErrorCodes.fromException(ex) ) {
                    // A wrong password leaves the dialog up, shows an incorrect-password error on
                    // the field and moves focus to it for another try.
                    case WrongPasswordException:
                        {
                            DialogUtils.setShowing(clearBillsDialog, false);
                            activity.passwordInput.setError(SettingsActivity.this.getString(R.string.error_incorrect_password));
                            activity.passwordInput.requestFocus();
                        }
                        break;
                    default:
                        {
                            // Any other error gets the base class handling first, then the dialog
                            // is passed to setShowing with true and dismissed.
                            ClearBillsCallback.super.handleError(type, ex);
                            if (clearBillsDialog!=null) {
                                DialogUtils.setShowing(clearBillsDialog, true);
                                clearBillsDialog.dismiss();
                            }
                        }
                        break;
                    }
                }
            });
        }

        @Override
        protected void handleResult(int type, Object result) {
            if (SettingsActivity.this.isFinishing())
                return;
            // The dialog is closed whatever the result type, but the success toast is shown only
            // when type is 2.
            if (clearBillsDialog!=null) {
                DialogUtils.setShowing(clearBillsDialog, true);
                clearBillsDialog.dismiss();
            }    
            if (2==type) {
                ToastUtil.show(context, "账单记录清除成功");
            }
        }
    }
}
