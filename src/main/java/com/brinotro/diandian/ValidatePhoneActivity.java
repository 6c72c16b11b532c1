/*
 * Verifies a phone number by SMS code, records it on the user, then routes into the app. The
 * get-code button starts a 60-second countdown and asks the SMS service for a code, and submit
 * sends the typed code for checking. Both results come back through smsEventHandler on the UI
 * thread. A successful check triggers a user update whose callback stores the number, marks the
 * session validated and opens the screen for the cached user type. The countdown timer and
 * progress dialog are shared state, torn down in the error path and in onDestroy.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.task.UserTask;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.ui.admin.AdminMainActivity;
import com.brinotro.diandian.ui.admin.AdminRestaurantInfoActivity;
import com.brinotro.diandian.ui.kitchen.KitchenActivity;
import com.brinotro.diandian.ui.waiter.WaiterMainActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatePhoneActivity extends Activity implements View.OnClickListener {

    private EditText phoneEdit;

    private EditText codeEdit;
    private UpdateDownloader session;

    Button getCodeButton;

    /**
     * Sent with every SMS request; isValidPhone only accepts 11-digit numbers that start with 1.
     */
    private final String countryCode = "86";
    private final int countdownSeconds = 60;
    /**
     * Set and cleared both on the UI thread and from the timer's own thread.
     */
    private Timer countdownTimer = null;
    private int remainingSeconds = 0;

    protected ProgressDialog progressDialog = null;

    private EventHandler smsEventHandler = new EventHandler() {
        @Override
        public void afterEvent(final int event, final int result, final Object data) {
            // SMS results are handled on the UI thread because they touch the dialog, the button
            // and toasts.
            runOnUiThread(new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        switch (event) {
                            case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                // On a successful submit the data is read as a map holding the
                                // verified number under "phone".
                                HashMap<String, Object> phoneMap = ((HashMap<String, Object>) data);
                                String phone = (String) phoneMap.get("phone");
                                Employee employee = new Employee();
                                // The record is built from session.username as name, the
                                // verified phone as account, and status 1. SessionCallback handles
                                // the update result.
                                employee.name = session.username;
                                employee.cellPhone = phone;
                                employee.validated = 1;
                                new UserTask(ValidatePhoneActivity.this, new SessionCallback(ValidatePhoneActivity.this)).update(employee);

                                break;

                            case SMSSDK.EVENT_GET_VERIFICATION_CODE:
                                ToastUtil.show(ValidatePhoneActivity.this, "已发送验证到指定手机");
                                break;
                        }

                    } else if (result == SMSSDK.RESULT_ERROR) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Stops any running countdown and re-enables the get-code button so the
                        // user can ask again right away.
                        setCountdown(false);
                        runOnUiThread(new ChangeButtonRunnable(getResources()
                                .getString(R.string.get_phone_validate_code), true));

                        switch (event) {
                            case SMSSDK.EVENT_GET_VERIFICATION_CODE:
                                ToastUtil.show(ValidatePhoneActivity.this, "发送短信失败");
                                break;
                            default:
                                // For events other than get-code, data is cast to Throwable and
                                // its message is shown.
                                Throwable throwable = (Throwable) data;
                                throwable.printStackTrace();
                                ToastUtil.show(ValidatePhoneActivity.this, throwable.getMessage());
                                break;
                        }
                    }
                }
            });
        }

        @Override
        public void beforeEvent(int event, Object data) {
            super.beforeEvent(event, data);
        }

        @Override
        public void onRegister() {
            super.onRegister();
        }

        @Override
        public void onUnregister() {
            super.onUnregister();
        }
    };
    /**
     * Always cancels the current timer first, so at most one countdown runs. With start true it
     * ticks every 1000 ms from no delay: remainingSeconds 60 shows "60秒后可重发" at once, "0秒后可重发" at
     * 60 s, and the tick at 61 s sees -1, restores the label and enables the button.
     */
    private void setCountdown(boolean start) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (start) {
            remainingSeconds = countdownSeconds;
            // The task keeps its own timer in a final local, so it can cancel itself even after
            // the field has been replaced or nulled.
            final Timer timer = countdownTimer = new Timer(true);
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final String text;
                    final boolean enabled;
                    if (remainingSeconds < 0) {
                        timer.cancel();
                        countdownTimer = null;
                        text = getResources().getString(R.string.get_phone_validate_code);
                        enabled = true;
                    } else {
                        text = String.format(Locale.CHINA, "%d秒后可重发", remainingSeconds);
                        enabled = false;
                    }
                    runOnUiThread(new ChangeButtonRunnable(text, enabled));
                    // Runs after the label update, so each tick shows the value before the
                    // decrement.
                    remainingSeconds--;
                }
            }, 0, 1000);
        }
    }
    private static boolean isValidPhone(String phone) {
        // matches() needs the whole input to fit: "13800000000" passes, while "12800000000" or a
        // 10-digit number fails.
        Pattern pattern = Pattern.compile("^1(3|5|7|8|4)\\d{9}");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    @Override
    public void onClick(View v) {
        View focusView;
        boolean cancel;
        String phone;
        switch (v.getId()) {
            case R.id.btn_submit:
                // Store values at the time of the verify attempt.
                phone = phoneEdit.getText().toString();
                String code = codeEdit.getText().toString();

                cancel = false;
                focusView = null;
                // Both fields are checked before deciding, so both errors show at once; focus goes
                // to the last failing field, the code field when both fail.
                if (TextUtils.isEmpty(phone)) {
                    phoneEdit.setError(getString(R.string.error_field_required));
                    focusView = phoneEdit;
                    cancel = true;
                } else if (!isValidPhone(phone)) {
                    phoneEdit.setError("手机格式不正确");
                    focusView = phoneEdit;
                    cancel = true;
                }
                if (TextUtils.isEmpty(code)) {
                    codeEdit.setError(getString(R.string.error_field_required));
                    focusView = codeEdit;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The dialog is made once and reused; it can't be cancelled, so it stays up
                    // until the SMS handler dismisses and nulls it.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("正在验证...");
                    }
                    progressDialog.show();
                    // The answer arrives later in smsEventHandler as
                    // EVENT_SUBMIT_VERIFICATION_CODE.
                    SMSSDK.submitVerificationCode(countryCode, phone, code);
                }
                break;
            case R.id.btn_get_code:
                cancel = false;
                focusView = null;
                phone = phoneEdit.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    phoneEdit.setError(getString(R.string.error_field_required));
                    focusView = phoneEdit;
                    cancel = true;
                } else if (!isValidPhone(phone)) {
                    phoneEdit.setError("手机格式不正确");
                    focusView = phoneEdit;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The countdown starts before the request; if the request fails, the error
                    // path stops it and re-enables the button.
                    setCountdown(true);
                    SMSSDK.getVerificationCode(countryCode, phone);
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_phone);

        // The session object comes from the application, so values written here are seen by other
        // screens.
        this.session = ((MyApp)getApplication()).downloader;
        phoneEdit = (EditText) findViewById(R.id.edt_cell_phone);
        // Prefills the number that SessionCallback stores in session.cellPhone after a
        // successful verification.
        phoneEdit.setText(session.cellPhone);
        codeEdit = (EditText) findViewById(R.id.edt_validate_code);

        getCodeButton = (Button) findViewById(R.id.btn_get_code);
        getCodeButton.setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        // Must stay paired with the unregister in onDestroy, or the handler keeps this activity
        // reachable after it closes.
        SMSSDK.registerEventHandler(smsEventHandler);
    }

    private final class SessionCallback extends TaskCallback {
        public SessionCallback(Context context) {
            super(context);
        }

        @Override
        protected void handleResult(int stateCode, Object data) {
            // Reads the number from the field at result time, not the one carried in the SMS
            // result.
            String phone = phoneEdit.getText().toString();
            session.cellPhone = phone;
            session.validated = true;
            LocalCacheStore dataReader =  ((MyApp)getApplication()).dataStore;
            Restaurant restaurant = dataReader.getRestaurant();
            // A missing or unparseable "UserType" leaves -1, which matches no case; the intent
            // stays null and the activity just finishes.
            int userType = -1;
            try {
                userType = Integer.valueOf(dataReader.getDevicePref("UserType"));
            } catch (Exception ex) { }
            Intent intent = null;
            if(restaurant != null) {
                // Cases 0 and 4 fall through to the admin screen, and 1 and 3 to the waiter
                // screen; 2 opens the kitchen screen.
                switch (userType) {
                    case 0:
                        //admin
                    case 4:
                        intent = new Intent(ValidatePhoneActivity.this, AdminMainActivity.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        break;
                    case 1:
                        //waiter
                    case 3:
                        intent = new Intent(ValidatePhoneActivity.this, WaiterMainActivity.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        break;
                    case 2:
                        intent = new Intent(ValidatePhoneActivity.this, KitchenActivity.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        break;
                }
            } else {
                // With no cached restaurant the user type is ignored and the restaurant info
                // screen opens with a custom action.
                intent = new Intent(ValidatePhoneActivity.this, AdminRestaurantInfoActivity.class);
                intent.setAction("addRestaurantInfo");
            }

            if(intent != null)
                startActivity(intent);

            // Runs whether or not a screen was started, so the user can't return to this one.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog so its window isn't left attached to a destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        SMSSDK.unregisterEventHandler(smsEventHandler);
        // Cancels the timer so its thread stops posting button updates after the activity is gone.
        setCountdown(false);
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Page end and pause here pair with the page start and resume calls in onResume.
        MobclickAgent.onPageEnd("ValidatePhoneActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ValidatePhoneActivity");
        MobclickAgent.onResume(this);
    }

    //region internal class
    /**
     * Change the text and set the enable state of the getCode button.
     */
    private final class ChangeButtonRunnable implements Runnable {
        final String text;
        final boolean enabled;

        ChangeButtonRunnable(String text, boolean enabled) {
            this.text = text;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            // Always posted with runOnUiThread, since the countdown timer runs on its own thread.
            getCodeButton.setText(text);
            getCodeButton.setEnabled(enabled);
            // The text color is reset to black on every update, whatever the enabled state.
            getCodeButton.setTextColor(Color.BLACK);
        }
    }
    //endregion
}
