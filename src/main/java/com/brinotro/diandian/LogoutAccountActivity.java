/*
 * Closes the signed-in owner account. The user fills in a username, a password and an SMS code,
 * and must tick the reminder checkbox before a background task posts the close request. onClick
 * routes each button: one starts a 60-second countdown on the get-code button and asks CodeTask to
 * send a code, one asks CodeTask to verify the entered code, and one submits LogoutAccountTask.
 * RequestCallback turns CodeTask replies into dialogs, toasts or layout changes, while
 * LogoutAccountCallback clears the stored login on success. countdownTimer and remainingSeconds
 * are shared by the timer thread, CountdownTimerTask, UiCleanupRunnable and onDestroy, and
 * onCreate must bind the views before any click arrives.
 */
package com.brinotro.diandian;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.task.CodeTask;
import com.brinotro.diandian.task.DialogAsyncTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.Md5Utils;
import com.brinotro.util.ToastUtil;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogoutAccountActivity extends Activity implements View.OnClickListener {

    /**
     * Views and the data store are bound in onCreate, and onClick and the nested callbacks read
     * them directly, so they are null until onCreate has run.
     */
    public EditText usernameEdit;
    public EditText passwordEdit;
    public EditText validateCodeEdit;
    public Button getValidateCodeButton;
    public CheckBox agreeCheckBox;
    public DataManager preferences;
    /**
     * Non-null only while a countdown runs. UiCleanupRunnable or onDestroy sets it back to null
     * after cancelling it, and the null checks there stop a second cancel.
     */
    public Timer countdownTimer = null;
    /**
     * Decremented on the timer thread and read on the UI thread inside the Runnable that the timer
     * posts.
     */
    public int remainingSeconds = 0;

    @Override
    public void onClick(View view) {
        // Runs before the switch, so every clicked view but the reminder link needs a non-empty
        // username, including the validate button.
        final String username = usernameEdit.getText().toString();
        if (TextUtils.isEmpty(username) && view.getId() != R.id.txt_logout_account_important_reminder) {
            usernameEdit.setError("请填写用户名");
            usernameEdit.requestFocus();
            return;
        }

        switch (view.getId()) {
            // The order of checks decides which error the user sees first: the reminder checkbox,
            // then username, password and code. The task starts only when all of them pass.
            case R.id.btn_logout_account: {
                if (!agreeCheckBox.isChecked()) {
                    DialogUtils.showMessage("提示", "必须已阅读并充分理解《重要提醒》才能注销账户", this).show();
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

                // The activity is passed both as the callback's Context and as the activity whose
                // fields and stored login the callback changes.
                final LogoutAccountTask task = new LogoutAccountTask(this, new LogoutAccountCallback(this, this));
                // The arguments must stay in this order, since doInBackground reads them as
                // params[0] username, params[1] password and params[2] code.
                task.close(username_, password, validateCode);
            }
                break;
            case R.id.btn_validate: {
                final String validateCode = validateCodeEdit.getText().toString();
                if (TextUtils.isEmpty(validateCode)) {
                    validateCodeEdit.setError("请填写验证码");
                    validateCodeEdit.requestFocus();
                } else {
                    // Each verify or send builds a fresh CodeTask with its own RequestCallback.
                    CodeTask task = new CodeTask(this, new RequestCallback(this));
                    task.verify(validateCode);
                }
                break;
            }
            case R.id.btn_get_validate_code: {
                // The button is disabled before the first tick, so it cannot start a second timer.
                // With delay 0 and period 1000 the first tick runs at once, taking 60 to 59. After
                // 59 more ticks, about a minute, the count reaches 0 and UiCleanupRunnable enables
                // the button again.
                countdownTimer = new Timer();
                remainingSeconds = 60;
                getValidateCodeButton.setEnabled(false);
                countdownTimer.schedule(new CountdownTimerTask(this), 0, 1000);

                CodeTask task = new CodeTask(this, new RequestCallback(this));
                // Uses the username read before the switch, which the check above guarantees is
                // non-empty.
                task.send(username);
                break;
            }
            case R.id.txt_logout_account_important_reminder: {
                // Opens the reminder page in the in-app web screen, passing the page address and
                // the screen title as extras.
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

        // Registering here lets AppActivityManager.finishAll close this screen after a successful
        // close; onDestroy removes it again.
        AppActivityManager.getInstance().pushActivity(this);

        // ADJUST_PAN pans the window instead of resizing it when the soft keyboard shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        preferences = ((MyApp) getApplication()).dataStore;
        getValidateCodeButton = (Button) findViewById(R.id.btn_get_validate_code);
        getValidateCodeButton.setOnClickListener(this);

        findViewById(R.id.btn_logout_account).setOnClickListener(this);

        usernameEdit = (EditText) findViewById(R.id.edt_username);
        validateCodeEdit = (EditText) findViewById(R.id.edt_validate_code);
        passwordEdit = (EditText) findViewById(R.id.edt_password);

        // Prefills the username stored for the device, so the user normally only types the
        // password and the code.
        final String username = preferences.getDevicePref("username");
        usernameEdit.setText(username);

        agreeCheckBox = (CheckBox) findViewById(R.id.chk_agree_logout_account_important_reminder);
        findViewById(R.id.txt_logout_account_important_reminder).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the timer so no further tick posts UI work for a destroyed activity.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // onDestroy runs on the UI thread, so runOnUiThread runs the cleanup at once. With the
        // timer already null, the cleanup only resets the button text and its enabled state.
        runOnUiThread(new UiCleanupRunnable(this));

        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public class RequestCallback extends TaskCallback {

        public RequestCallback(Context context) {
            super(context);
        }

        @Override
        public void handleError(final int action, final Exception e) {
            // Any failure of a code request, whatever the exception, is shown as the user not
            // existing. Failures of other actions fall back to the base handling.
            if (1 == action) {
                DialogUtils.showMessage("错误", "用户不存在", LogoutAccountActivity.this).show();
            } else {
                super.handleError(action, e);
            }
        }

        // Action 1 requests an SMS code, action 2 checks the entered code.
        @Override
        protected void handleResult(final int action, final Object data) {
            // Posted to the UI thread because it touches dialogs, toasts and layouts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (1 == action) {
                        // The reply status is unboxed from data. For example, 203 maps to the
                        // too-frequent message, while 200 or any unlisted code leaves error null
                        // and shows the success toast instead.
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
                            default:
                                error = null;
                                break;
                        }

                        if (error != null) {
                            DialogUtils.showMessage("错误", error, LogoutAccountActivity.this).show();
                        } else {
                            ToastUtil.show(context, R.string.get_phone_validate_code_succeed);
                        }
                    } else if (2 == action) {
                        final int statusCode = (Integer) data;
                        // Only 200, 201 and 301 give feedback; any other status is silently
                        // ignored.
                        switch (statusCode) {
                            case 201:
                                ToastUtil.show(context, "验证码错误");
                                break;
                            case 200:
                                ToastUtil.show(context, "验证成功");

                                // A correct code swaps the phone-validate section for the next
                                // section of the layout.
                                findViewById(R.id.layout_phone_validate).setVisibility(View.GONE);
                                findViewById(R.id.layout_reset_password).setVisibility(View.VISIBLE);

                                break;
                            case 301:
                                ToastUtil.show(context, "用户不存在或不是餐厅主账号");
                                break;
                        }
                    }
                }
            });
        }

    }


    /**
     * One tick a second of LogoutAccountActivity's 60-second lockout of the get-code button: shows the
     * seconds left, and when they run out stops the timer and gives the button back.
     */
    static final class CountdownTimerTask extends TimerTask {

        private final LogoutAccountActivity activity;

        CountdownTimerTask(LogoutAccountActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs on the Timer's background thread; only the UI update is posted to the main
            // thread.
            activity.remainingSeconds--;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // At 0 or below, the cleanup cancels the timer and restores the button, so
                    // this is where the countdown ends.
                    if (activity.remainingSeconds > 0)
                        activity.getValidateCodeButton.setText(String.format("重新获取(%s)", activity.remainingSeconds));
                    else
                        new UiCleanupRunnable(activity).run();
                }
            });
        }
    }

    /**
     * Stops LogoutAccountActivity's countdown and gives the get-code button back. Runs on the UI thread.
     */
    static final class UiCleanupRunnable implements Runnable {

        private final LogoutAccountActivity activity;

        UiCleanupRunnable(LogoutAccountActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The null check covers a timer already cancelled by onDestroy or by an earlier
            // cleanup.
            if (activity.countdownTimer != null) {
                activity.countdownTimer.cancel();
                activity.countdownTimer = null;
            }
            activity.getValidateCodeButton.setText("重新获取");
            activity.getValidateCodeButton.setEnabled(true);
        }
    }

    /**
     * Closes the owner account: POST /user/logoutAccount with UserName, Password = md5(UserName +
     * password) and the voice code as VerifyCode. The reply's status (200 closed, 201 wrong password,
     * 202 wrong code, 301 no such owner) goes to the callback as the result of task type 9.
     */
    static final class LogoutAccountTask extends DialogAsyncTask<String, Void, Object> {

        private final LogoutAccountCallback accountCallback;

        LogoutAccountTask(Context context, LogoutAccountCallback callback) {
            super(context, callback);
            accountCallback = callback;
        }

        void close(String username, String password, String code) {
            // taskType must be set before execute so that onPostExecute hands the callback action
            // 9.
            taskType = 9;
            progressDialog.setMessage("正在注销账号……");
            execute(username, password, code);
        }

        @Override
        protected Object doInBackground(String... params) {
            ApiClient api = ((MyApp) context.getApplicationContext()).downloader;
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("UserName", params[0]));
            // For example, username bob and password pw send the md5 of bobpw, so the password
            // field never carries the typed password itself.
            form.add(new BasicNameValuePair("Password", Md5Utils.md5(params[0] + params[1])));
            form.add(new BasicNameValuePair("VerifyCode", params[2]));
            try {
                HttpResponse response = api.postForm("https://api.brinotro.com/user/logoutAccount", form);
                int status = response.getStatusLine().getStatusCode();
                // Consuming the entity releases the response body before the status is checked, so
                // the connection is not left holding it.
                if (response.getEntity() != null)
                    response.getEntity().consumeContent();
                // If checkStatusCode throws, the catch returns that exception just as it returns a
                // network failure, and the callback's handleError gets it instead of a status.
                ApiClient.checkStatusCode(status);
                return status;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so both callback paths may touch views
            // directly. The result is either the Integer status or the caught Exception.
            if (result instanceof Exception)
                accountCallback.handleError(taskType, (Exception) result);
            else
                accountCallback.handleResult(taskType, result);
        }
    }

    /**
     * Result of closing the owner account. Once closed, the stored login is dropped and the app goes
     * back to the login screen; otherwise the reason is shown on the screen.
     */
    static final class LogoutAccountCallback extends TaskCallback {

        private final LogoutAccountActivity activity;

        LogoutAccountCallback(Context context, LogoutAccountActivity activity) {
            super(context);
            this.activity = activity;
        }

        @Override
        protected void handleResult(int action, Object data) {
            // Only Integer statuses arrive here, since exceptions go to handleError; codes other
            // than the four listed do nothing.
            switch ((Integer) data) {
                case 200:
                    DataManager store = ((MyApp) activity.getApplication()).dataStore;
                    // UserType is set to -1 and the saved password is cleared before the login
                    // screen starts.
                    store.savePref("UserType", "-1");
                    store.savePref("userPassword", null);
                    ToastUtil.show(context, "账号已注销");
                    // The login screen is started before finishAll closes the registered
                    // activities, this one included.
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    AppActivityManager.getInstance().finishAll();
                    break;
                case 201:
                    activity.passwordEdit.setError("密码错误");
                    activity.passwordEdit.requestFocus();
                    break;
                case 202:
                    activity.validateCodeEdit.setError("验证码错误");
                    activity.validateCodeEdit.requestFocus();
                    break;
                case 301:
                    DialogUtils.showMessage("错误", "用户不存在或不是餐厅主账号", activity).show();
                    break;
            }
        }
    }
}
