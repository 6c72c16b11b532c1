/*
 * Validates the current, new and confirmation password fields and submits the change through
 * ChangePasswordTask. Registering with AppActivityManager on create and removing itself on destroy
 * lets finishAll close this screen. Submit checks all three fields before deciding and marks each
 * problem with setError. modify is called only when every check passes. PasswordChangeCallback
 * shows a toast and finishes on success. On error it marks the current field for a wrong password,
 * or otherwise defers to TaskCallback's default handling.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.brinotro.diandian.api.ErrorCodes;
import com.brinotro.diandian.task.ChangePasswordTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.ToastUtil;

/**
 * 修改密码界面Activity
 * 
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener {
	
	private EditText currentPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		AppActivityManager.getInstance().pushActivity(this);
		
		// enable up navigation
		getActionBar().setHomeButtonEnabled(true);
		
		// find views
		currentPasswordField = (EditText) findViewById(R.id.edt_current_pwd);
		newPasswordField = (EditText) findViewById(R.id.edt_new_pwd);
		confirmPasswordField = (EditText) findViewById(R.id.edt_confirm_pwd);
		
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home arrow simply closes this screen.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			// Reset errors.
			currentPasswordField.setError(null);
			newPasswordField.setError(null);
			confirmPasswordField.setError(null);
			
			String currentPwd = currentPasswordField.getText().toString();
			String newPwd = newPasswordField.getText().toString();
			String confirmPwd = confirmPasswordField.getText().toString();
			
			// All three checks run before any return. For example, an empty current password plus
			// a mismatched confirmation flags both fields, and focus goes to the confirmation
			// field because it is checked last.
			boolean cancel = false;
			View focusView = null;
			
			// Check for empty password
			if (TextUtils.isEmpty(currentPwd)) {
				currentPasswordField.setError(getString(R.string.error_field_required));
				focusView = currentPasswordField;
				cancel = true;
			}
			if (TextUtils.isEmpty(newPwd)) {
				newPasswordField.setError(getString(R.string.error_field_required));
				focusView = newPasswordField;
				cancel = true;
			}
			if (TextUtils.isEmpty(confirmPwd)) {
				confirmPasswordField.setError(getString(R.string.error_field_required));
				focusView = confirmPasswordField;
				cancel = true;
			} else if (!confirmPwd.equals(newPwd)) {
				confirmPasswordField.setError("两次输入密码不相同");
				focusView = confirmPasswordField;
				cancel = true;
			}
			
			if (cancel) {
				// There was an error; don't submit and focus the last
				// form field with an error.
				focusView.requestFocus();
			} else {
				// Submit the password change
				new ChangePasswordTask(this, new PasswordChangeCallback(this))
						.modify(currentPwd, newPwd);
			}
			
			break;
		}
	}
	
	private final class PasswordChangeCallback extends TaskCallback {
		
		public PasswordChangeCallback(Context context) {
			super(context);
		}

		@Override
		protected void handleResult(int resultCode, Object resultObject) {
			ToastUtil.showToast(ChangePasswordActivity.this, "修改密码成功");
			ChangePasswordActivity.this.finish();
		}

		@Override
		public void handleError(final int resultCode, final Exception e) {
			// The error is handled inside runOnUiThread because it touches EditText views, which
			// must be changed on the main thread.
			ChangePasswordActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switch (ErrorCodes.fromException(e)) {
					case WrongPasswordException:
						currentPasswordField.setError("密码错误");
						currentPasswordField.requestFocus();
						break;
					default:
						// The qualified super call is needed here because a plain super would
						// refer to the anonymous Runnable.
						PasswordChangeCallback.super.handleError(resultCode, e);
						break;
					}
				}
			});
		};	
	}
}
