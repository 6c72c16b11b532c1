/*
 * Drives the phone verification login. The get-code button checks the phone field, starts a
 * 60-second countdown and sends a code request that GetCodeCallback answers. The submit button
 * checks the code length and runs ShareLoginTask. Its outcome goes to ShareLoginCallback. The
 * timer thread and the UI share countdownSeconds and countdownTask, and every label change is
 * posted through CodeButtonUpdater. The timer is created in onCreate and cancelled in onDestroy.
 */
package com.brinotro.diandian.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.bll.AccountService;
import com.brinotro.diandian.net.LoginResponse;
import com.brinotro.diandian.task.DialogAsyncTask;
import com.brinotro.diandian.task.SendCodeTask;
import com.brinotro.diandian.task.TaskCallback;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Phone verification login for sharing. On success, ShareLoginCallback stores the share code and
 * opens ShareCode.
 */
public class ShareLogin extends Activity implements View.OnClickListener {

    /**
     * Package-visible so CodeButtonUpdater and GetCodeCallback can change its label and enabled
     * state.
     */
    Button getCodeButton;

    /**
     * Package-visible so GetCodeCallback can focus it once a code has been sent.
     */
    EditText codeInput;

    // 以下是验证码倒计时的代码
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Written by the timer thread on every tick and reset to 60 each time a countdown starts.
     */
    private int countdownSeconds = 0;

    /**
     * true schedules a new countdown task on the shared timer. false cancels the current task, and
     * does nothing when there is none.
     */
    final void setCountdown(boolean start) {
        if (start) {
            countdownSeconds = 60;

            countdownTask = new TimerTask() {

                @Override
                public final void run() {

                    String text;
                    boolean enabled = false;

                    // Ticks show 60 down to 0, one per second. The tick after 0 sees -1, cancels
                    // itself and restores the enabled button. The button therefore comes back
                    // about 61 seconds after the start.
                    if (countdownSeconds < 0) {
                        this.cancel();
                        enabled = true;
                        text = getResources().getString(R.string.get_phone_validate_code);
                    } else {
                        text = String.format(Locale.CHINA, "%d秒后可重发", countdownSeconds);
                    }

                    // Timer ticks run off the UI thread, so each change is posted to the UI thread
                    // instead of touching the button here.
                    runOnUiThread(new CodeButtonUpdater(ShareLogin.this, text, enabled));
                    // Decremented after the check, so the value shown is the one read at the start
                    // of this tick.
                    countdownSeconds--;
                }
            };

            // No initial delay and a period of 1000 ms, so the first label, which also disables
            // the button, appears at once.
            countdownTimer.schedule(countdownTask, 0, 1000);

        } else if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    private EditText phoneInput;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_get_code:
                EditText focusView = null;
                boolean cancel = false;

                String phone = phoneInput.getText().toString();

                // Check that a phone number was entered.
                if (TextUtils.isEmpty(phone)) {
                    phoneInput.setError(getString(R.string.error_field_required));
                    focusView = phoneInput;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't request a code and focus the
                    // form field with the error.
                    focusView.requestFocus();
                } else {
                    // The countdown starts before the request is sent; GetCodeCallback cancels it
                    // if sending fails.
                    setCountdown(true);

                    SendCodeTask task = new SendCodeTask(ShareLogin.this,
                            new GetCodeCallback(this, this));
                    task.send(phone);
                }
                break;

            case R.id.btn_submit:

                String code = codeInput.getText().toString();

                // Codes shorter than 4 characters are rejected with a prompt, and no request is
                // sent.
                if (code.length() < 4) {
                    ToastUtil.show(this, R.string.input_phone_validate_code);
                    return;
                }

                // The same activity serves as both the callback's target screen and its context.
                ShareLoginCallback callback = new ShareLoginCallback(
                        this, this);

                ShareLoginTask loginTask = new ShareLoginTask(ShareLogin.this,
                        callback);

                loginTask.login(code);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_share_login);

        // A daemon timer, so its thread does not keep the process alive. One timer serves every
        // countdown started on this screen.
        this.countdownTimer = new Timer(true);

        this.phoneInput = (EditText) findViewById(R.id.edt_cell_phone);

        this.codeInput = (EditText) findViewById(R.id.edt_validate_code);

        this.getCodeButton = (Button) findViewById(R.id.btn_get_code);

        this.getCodeButton.setOnClickListener(this);

        findViewById(R.id.btn_submit).setOnClickListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the whole timer stops a countdown that is still ticking, so it posts no more
        // updates to a destroyed screen.
        countdownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Runs the share login off the UI thread while showing a progress message. The verification
     * code is its only parameter.
     */
    private final class ShareLoginTask extends DialogAsyncTask {

        public ShareLoginTask(Context context, TaskCallback callback) {
            super(context, callback);
        }

        public final void login(String code) {

            progressDialog.setMessage("正在登录，请稍候....");
            // execute passes the code through as params[0] of doInBackground.
            this.execute(code);
        }

        @Override
        protected final Object doInBackground(Object[] p) {
            return loginInBackground(p);
        }

        /**
         * Exceptions from the service are caught and returned in the TaskResult instead of being
         * thrown. onPostExecute then chooses the error or result path on the UI thread.
         */
        private TaskResult<LoginResponse> loginInBackground(Object[] params) {

            TaskResult<LoginResponse> result = new TaskResult<>();

            AccountService service = ((MyApp) getApplication()).accountService;

            LoginResponse response;

            try {
                response = service.shareLogin((String) params[0]);
                result.result = response;
            } catch (Exception e) {
                result.error = e;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object response) {

            TaskResult<LoginResponse> result = (TaskResult<LoginResponse>) response;

            // The parent's onPostExecute runs before the callback is called.
            super.onPostExecute(result);

            if (result.error != null) {
                // The cast on the result path assumes the task was built with a
                // ShareLoginCallback, as onClick does.
                callback.handleError(taskType, result.error);

            } else {
                ((ShareLoginCallback) callback).handleResult(taskType, result.result);
            }
        }

    }

    /**
     * The outcome of a background call: its result, or the error it threw.
     */
    private static final class TaskResult<T> {
        T result;
        Exception error;
    }
}
