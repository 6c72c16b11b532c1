package com.brinotro.diandian;

import common.app.core.ActivityStack;
import common.app.core.CountdownTimerTask;
import common.app.core.LogoutAccountCallback;
import common.app.core.UiCleanupRunnable;
import common.app.core.storage.AppSettings;
import common.app.core.task.LogoutAccountTask;
import common.app.core.task.PhoneValidateTask;
import common.app.core.task.TaskCallback;
import common.ui.widget.dialog.util.DialogUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brinotro.diandian.ui.InnerWebActivity;

import java.util.Timer;

public class LogoutAccountActivity extends Activity implements View.OnClickListener {

    public EditText usernameEdit;
    public EditText passwordEdit;
    public EditText validateCodeEdit;
    public Button getValidateCodeButton;
    public CheckBox agreeCheckBox;
    public AppSettings preferences;
    public Timer countdownTimer = null;
    public int remainingSeconds = 0;

    @Override
    public void onClick(View view) {
        // Runs before the switch, so every clicked view needs a non-empty username, including the
        // reminder link and the validate button.
        final String username = usernameEdit.getText().toString();
        if (TextUtils.isEmpty(username)) {
            usernameEdit.setError("请填写用户名");
            usernameEdit.requestFocus();
            return;
        }

        switch (view.getId()) {
            case R.id.btn_logout_account: {
                // The reminder must be confirmed before any field is checked.
                if (!agreeCheckBox.isChecked()) {
                    DialogUtils.createAlertDialog("提示", "必须已阅读并充分理解《重要提醒》才能注销账户", this).show();
                    return;
                }

                final String username_ = usernameEdit.getText().toString();
                if (TextUtils.isEmpty(username_)) {
                    usernameEdit.setError("请填写用户名");
                    usernameEdit.requestFocus();
                    return;
                }

                final String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError("请填写密码");
                    passwordEdit.requestFocus();
                    return;
                }

                final String validateCode = validateCodeEdit.getText().toString();
                if (TextUtils.isEmpty(validateCode)) {
                    validateCodeEdit.setError("请填写验证码");
                    validateCodeEdit.requestFocus();
                    return;
                }

                final LogoutAccountTask task = new LogoutAccountTask(this, new LogoutAccountCallback(this, this));
                task.action = 9;
                task.progressDialog.setMessage("正在注销账号……");
                // Arguments go in this order: username, password, validation code.
                task.execute(username_, password, validateCode);
            }
                break;
            case R.id.btn_validate: {
                final String validateCode = validateCodeEdit.getText().toString();
                if (TextUtils.isEmpty(validateCode)) {
                    validateCodeEdit.setError("请填写验证码");
                    validateCodeEdit.requestFocus();
                } else {
                    PhoneValidateTask task = new PhoneValidateTask(this, new RequestCallback(this));
                    task.validate(validateCode);
                }
                break;
            }
            case R.id.btn_get_validate_code: {
                countdownTimer = new Timer();
                remainingSeconds = 60;
                // Disabling the button blocks repeat clicks while the countdown runs, so a second
                // Timer is not created.
                getValidateCodeButton.setEnabled(false);
                // Ticks start at once (delay 0) and repeat every 1000 ms from the 60 seconds set
                // above. The countdown begins before the code request is sent, so it runs whether
                // or not the request succeeds.
                countdownTimer.schedule(new CountdownTimerTask(this), 0, 1000);

                PhoneValidateTask task = new PhoneValidateTask(this, new RequestCallback(this));
                task.action = 1;
                task.progressDialog.setMessage("正在发送...");
                task.execute(username);
                break;
            }
            case R.id.txt_logout_account_important_reminder: {
                final Intent intent = new Intent(LogoutAccountActivity.this, InnerWebActivity.class);
                intent.putExtra("url", "http://www.restaurant-service.example/logout-account-important-reminder.html");
                intent.putExtra("title", getResources().getString(R.string.settings_logout_account));
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logout_account);

        ActivityStack.getInstance().add(this);

        // Pans the window so the focused field stays visible above the keyboard without resizing
        // the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        preferences = ((MyApp) getApplication()).settings;
        getValidateCodeButton = (Button) findViewById(R.id.btn_get_validate_code);
        getValidateCodeButton.setOnClickListener(this);

        findViewById(R.id.btn_logout_account).setOnClickListener(this);

        usernameEdit = (EditText) findViewById(R.id.edt_username);
        validateCodeEdit = (EditText) findViewById(R.id.edt_validate_code);
        passwordEdit = (EditText) findViewById(R.id.edt_password);

        // Prefills the stored username. The user may still edit it before submitting.
        final String username = preferences.getString("username");
        usernameEdit.setText(username);

        agreeCheckBox = (CheckBox) findViewById(R.id.chk_agree_logout_account_important_reminder);
        findViewById(R.id.txt_logout_account_important_reminder).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the timer so no tick reaches this activity after it is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        runOnUiThread(new UiCleanupRunnable(this));

        // Pairs with the add in onCreate so the stack does not keep destroyed activities.
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    public class RequestCallback extends TaskCallback {

        public RequestCallback(Context context) {
            super(context);
        }

        @Override
        public void onFailure(final int action, final Exception e) {
            // Any failure while requesting an SMS code is reported as an unknown user. Other
            // actions fall back to the base handling.
            if (1 == action) {
                DialogUtils.createAlertDialog("错误", "用户不存在", LogoutAccountActivity.this).show();
            } else {
                super.onFailure(action, e);
            }
        }

        // Action 1 requests an SMS code, action 2 checks the entered code.
        @Override
        public void onSuccess(final int action, final Object data) {
            // Dialogs, toasts and view changes must run on the UI thread. runOnUiThread runs the
            // block at once if already there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (1 == action) {
                        // data must be a non-null Integer here, or the unboxing cast throws.
                        final int statusCode = (Integer) data;
                        String error = null;
                        switch (statusCode) {
                            case 301:
                                error = "用户不存在";
                                break;
                            case 201:
                                error = "请求短信验证码失败";
                                break;
                            case 202:
                                error = "已经超过了本日发送次数上限";
                                break;
                            case 203:
                                error = "操作太频繁，请稍候再试";
                                break;
                            case 204:
                                error = "非餐厅主账号，请联系餐厅管理者注销账号";
                                break;
                            // Any status not listed, such as 200, counts as success and shows the
                            // success toast.
                            default:
                                error = null;
                                break;
                        }

                        if (error != null) {
                            DialogUtils.createAlertDialog("错误", error, getOuterActivity()).show();
                        } else {
                            DialogUtils.showToast(context, R.string.get_phone_validate_code_succeed);
                        }
                    } else if (2 == action) {
                        final int statusCode = (Integer) data;
                        // Only 200, 201 and 301 give feedback. Any other status is ignored
                        // silently.
                        switch (statusCode) {
                            case 201:
                                DialogUtils.showToastText(context, "验证码错误");
                                break;
                            case 200:
                                DialogUtils.showToastText(context, "验证成功");

                                // On success the phone-validation section is hidden and the reset
                                // section is shown in its place.
                                findViewById(R.id.layout_phone_validate).setVisibility(View.GONE);
                                findViewById(R.id.layout_reset_password).setVisibility(View.VISIBLE);

                                break;
                            case 301:
                                DialogUtils.showToastText(context, "用户不存在或不是餐厅主账号");
                                break;
                        }
                    }
                }
            });
        }

        /**
         * Gives the anonymous Runnable the activity itself as the dialog context.
         */
        final LogoutAccountActivity getOuterActivity() {
            return LogoutAccountActivity.this;
        }

    }

}
