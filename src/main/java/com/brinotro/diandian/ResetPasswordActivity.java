/*
 * Password reset in two stages: request a voice code for the account and verify it, then enter a
 * new password. The get-code button starts a 60-second countdown on itself and calls
 * CodeTask.send; the verify button calls CodeTask.verify; VoiceCodeCallback turns status codes
 * into messages and, once verification succeeds, swaps the phone-validation layout for the reset
 * layout. The reset button checks the new password fields and calls LoginTask.reset. The timer and
 * second fields are shared by onClick, the countdown task, resetValidateButton and onDestroy.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.task.CodeTask;
import com.brinotro.diandian.task.LoginTask;
import com.brinotro.diandian.task.TaskCallback;

import java.util.Timer;
import java.util.TimerTask;

public class ResetPasswordActivity extends Activity implements View.OnClickListener {
	private EditText usernameEdit;
	private EditText validateCodeEdit;
	private EditText newPasswordEdit;
	private EditText repeatPasswordEdit;
	Button validateButton;
	/**
	 * Non-null only while a countdown runs; resetValidateButton cancels it and clears it.
	 */
	private Timer timer = null;
	/**
	 * Seconds left in the countdown, decremented on the timer thread and read on the UI thread.
	 */
	int second = 0;

	/**
	 * Stops any countdown and restores the button's label and enabled state. The UI work is
	 * posted, so this can be called from the timer thread, from the UI thread or from onDestroy.
	 */
	final void resetValidateButton() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				validateButton.setText("重新获取");
				validateButton.setEnabled(true);				
			}
		});
	}

	@Override
	public void onClick(View v) {
		// This check comes before the switch, so every button on the screen requires a username.
		String account = usernameEdit.getText().toString();
		if (TextUtils.isEmpty(account)) {
			usernameEdit.setError("请填写用户名");
			usernameEdit.requestFocus();
			return;
		}
		switch (v.getId()) {
		case R.id.btn_get_validate_code:
			timer = new Timer();
			second = 60;
			validateButton.setEnabled(false);
			// Count down once a second on the button until a new code may be requested.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					second--;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (second > 0)
								validateButton.setText(String.format("重新获取(%s)", second));
							else
								resetValidateButton();
						}
					});
				}
			}, 0, 1000);
			// The code request goes out while the countdown runs, and the countdown continues
			// whatever the request's outcome.
			CodeTask task = new CodeTask(this, new VoiceCodeCallback(this));
			task.send(account);
			break;
		case R.id.btn_validate:
			String code = validateCodeEdit.getText().toString();
			if (TextUtils.isEmpty(code)) {
				validateCodeEdit.setError("请填写验证码");
				validateCodeEdit.requestFocus();
				break;
			}
			// Reuses the task variable declared in the earlier case, because all cases of a switch
			// share one scope.
			task = new CodeTask(this, new VoiceCodeCallback(this));
			task.verify(code);
			break;
		case R.id.btn_reset_password:
			// Each check below stops at the first empty or mismatched field, marks it and gives it
			// focus.
			account = usernameEdit.getText().toString();
			if (TextUtils.isEmpty(account)) {
				usernameEdit.setError("请填写用户名");
				usernameEdit.requestFocus();
				break;
			}
			String validateCode = validateCodeEdit.getText().toString();
			if (TextUtils.isEmpty(validateCode)) {
				validateCodeEdit.setError("请填写验证码");
				validateCodeEdit.requestFocus();
				break;
			}
			String password = newPasswordEdit.getText().toString();
			if (TextUtils.isEmpty(password)) {
				newPasswordEdit.setError("请填写新的密码");
				newPasswordEdit.requestFocus();
				break;
			}
			String repeatPassword = repeatPasswordEdit.getText().toString();
			if (TextUtils.isEmpty(repeatPassword)) {
				repeatPasswordEdit.setError("请再次输入确认密码");
				repeatPasswordEdit.requestFocus();
				break;
			}
			if (!password.equals(repeatPassword)) {
				repeatPasswordEdit.setError("两个密码不一致");
				repeatPasswordEdit.requestFocus();
				break;
			}
			// Result code 2 carries an integer status: 200 shows a toast and closes the screen,
			// 201 shows a user-not-found dialog, and any other value does nothing.
			LoginTask resetTask = new LoginTask(this, new TaskCallback(this) {
				@Override
				protected void handleResult(int resultCode, Object object) {
					if (2 == resultCode) {
						int statusCode = (Integer) object;
						if (200 == statusCode) {
							ToastUtil.show(context, "密码重置成功");
							finish();
						} else if (201 == statusCode)
							DialogUtils.showMessage("提示", "用户不存在", context).show();
					}
				}
			});
			resetTask.reset(account, password, validateCode);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);

		AppActivityManager.getInstance().pushActivity(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		validateButton = (Button) findViewById(R.id.btn_get_validate_code);
		validateButton.setOnClickListener(this);
		findViewById(R.id.btn_validate).setOnClickListener(this);
		findViewById(R.id.btn_reset_password).setOnClickListener(this);
		usernameEdit = (EditText) findViewById(R.id.edt_username);
		validateCodeEdit = (EditText) findViewById(R.id.edt_validate_code);
		newPasswordEdit = (EditText) findViewById(R.id.edt_new_password);
		repeatPasswordEdit = (EditText) findViewById(R.id.edt_repeat_password);
		// Prefills the account from the "UserName" intent extra.
		String account = getIntent().getStringExtra("UserName");
		usernameEdit.setText(account);
	}

	@Override
	protected void onDestroy() {
		// Cancels the countdown so its timer thread does not keep posting to a destroyed screen.
		resetValidateButton();
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private final class VoiceCodeCallback extends TaskCallback {
		public VoiceCodeCallback(Context context) {
			super(context);
		}

		@Override
		public void handleError(int respCode, Exception e) {
			// An error code of 1 is shown as user-not-found; anything else goes to the default
			// handling.
			if (1 == respCode)
				DialogUtils.showMessage("错误", "用户不存在", ResetPasswordActivity.this).show();
			else
				super.handleError(respCode, e);
		}

		@Override
		protected void handleResult(final int resultCode, final Object object) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Result code 1 answers the send: statuses 201 to 204 and 301 map to error
					// dialogs, and any other status counts as success. Result code 2 answers the
					// verify: 200 shows the reset form, 201 and 301 show toasts, and other
					// statuses are ignored.
					if (1 == resultCode) {
						int statusCode = (Integer) object;
						String message = null;
						switch (statusCode) {
						case 204:
							message = "非餐厅主账号，请联系餐厅管理者修改密码";
							break;
						case 203:
							message = "操作太频繁，请稍候再试";
							break;
						case 201:
							message = "请求语音验证码失败";
							break;
						case 202:
							message = "已经超过了本日发送次数上限";
							break;
						case 301:
							message = "用户不存在";
							break;
						}
						if (message != null)
							DialogUtils.showMessage("错误", message, ResetPasswordActivity.this).show();
						else
							ToastUtil.show(VoiceCodeCallback.this.context, R.string.get_phone_validate_code_succeed);
					} else if (2 == resultCode) {
						int statusCode = (Integer) object;
						switch (statusCode) {
						case 200:
							ToastUtil.show(VoiceCodeCallback.this.context, "验证成功");
							findViewById(R.id.layout_phone_validate).setVisibility(View.GONE);
							findViewById(R.id.layout_reset_password).setVisibility(View.VISIBLE);
							break;
						case 201:
							ToastUtil.show(VoiceCodeCallback.this.context, "验证码错误");
							break;
						case 301:
							ToastUtil.show(VoiceCodeCallback.this.context, "用户不存在或不是餐厅主账号");
							break;
						}
					}
				}
			});
		}
	}
}
