/*
 * Registration screen that checks the entered fields locally, sends the new account through
 * UserTask, and on success logs straight in with the same credentials. A captcha image is fetched
 * on a worker thread from the app-wide ApiClient and posted to the image button on the UI thread;
 * tapping the button fetches a new one. RegisterCallback handles the registration outcome and, on
 * success, starts a LoginTask whose LoginCallback picks the next screen. The progressDialog field
 * is shared by both callbacks and onDestroy.
 */
package com.brinotro.diandian;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brinotro.util.Md5Utils;
import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.api.ErrorCodes;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.task.UserTask;
import com.brinotro.diandian.task.LoginTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.ui.admin.AdminRestaurantInfoActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegActivity extends Activity implements View.OnClickListener {
	// UI references.
	private EditText usernameEdit;
	private EditText cellphoneEdit;
	private EditText passwordEdit;
	private EditText repeatPasswordEdit;
	private EditText validateCodeEdit;

	/**
	 * Created lazily by RegisterCallback.handleResult and reused on later successes; dismissed by
	 * LoginCallback on error and by onDestroy if still showing.
	 */
	private ProgressDialog progressDialog = null;

	// Downloads the captcha image in the background and shows it on the image button.
	private void loadValidateCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request blocks, so it runs off the UI thread through the ApiClient held by
				// MyApp.
				ApiClient api = ((MyApp)getApplication()).downloader;
				try {
					// The requested captcha size, 180 by 60, goes out as the Width and Height
					// query parameters.
					Integer width = 180, height = 60;
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					if (width != null)
						params.add(new BasicNameValuePair("Width", String.valueOf(width)));
					if (height != null)
						params.add(new BasicNameValuePair("Height", String.valueOf(height)));
					HttpResponse res = api.getRequest("https://api.restaurant.example/validateCode", params);
					// An empty body or bytes that do not decode both end as an IOException, so the
					// single catch below shows the retry toast for every failure.
					byte[] imageData = ApiClient.readFully(res.getEntity().getContent());
					Bitmap bitmap = null;
					if (imageData != null)
						bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					if (bitmap == null)
						throw new IOException();
					final Bitmap validateBitmap = bitmap;
					// View changes must happen on the UI thread; the minimum size is set from the
					// bitmap so the button is not drawn smaller than the image.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageButton button = (ImageButton) findViewById(R.id.img_btn_validate_code);
							button.setMinimumWidth(validateBitmap.getWidth());
							button.setMinimumHeight(validateBitmap.getHeight());
							button.setImageBitmap(validateBitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(RegActivity.this, "获取验证码失败，请重试");
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			String username = usernameEdit.getText().toString();
			String cellphone = cellphoneEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			String repeatPassword = repeatPasswordEdit.getText().toString();
			String validateCode = validateCodeEdit.getText().toString();
			// Every check runs, so each bad field gets its own error, and focusView ends on the
			// last failing field; with username and captcha both empty, focus goes to the captcha
			// field.
			boolean cancel = false;
			View focusView = null;

			if (TextUtils.isEmpty(username)) {
				usernameEdit.setError(getString(R.string.error_field_required));
				focusView = usernameEdit;
				cancel = true;
			}
			if (TextUtils.isEmpty(cellphone)) {
				cellphoneEdit.setError(getString(R.string.error_field_required));
				focusView = cellphoneEdit;
				cancel = true;
			}
			if (TextUtils.isEmpty(password)) {
				passwordEdit.setError(getString(R.string.error_field_required));
				focusView = passwordEdit;
				cancel = true;
			}
			if (TextUtils.isEmpty(repeatPassword)) {
				repeatPasswordEdit.setError(getString(R.string.error_field_required));
				focusView = repeatPasswordEdit;
				cancel = true;
			}
			// Two empty passwords compare equal and add no mismatch error; with password "a" and
			// an empty repeat, this message replaces the required-field error on the repeat field.
			if (!password.equals(repeatPassword)) {
				repeatPasswordEdit.setError("两次输入密码不相同");
				focusView = repeatPasswordEdit;
				cancel = true;
			}
			if (TextUtils.isEmpty(validateCode)) {
				validateCodeEdit.setError(getString(R.string.error_field_required));
				focusView = validateCodeEdit;
				cancel = true;
			}

			if (cancel) {
				focusView.requestFocus();
			} else {
				// Only the name and cellphone go into the Employee; the password and captcha are
				// passed to register separately.
				UserTask task = new UserTask(this, new RegisterCallback(this));
				Employee employee = new Employee();
				employee.name = username;
				employee.cellPhone = cellphone;
				task.register(employee, password, validateCode);
			}
			break;
		case R.id.img_btn_validate_code:
			loadValidateCode();
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered with AppActivityManager here and removed again in onDestroy.
		AppActivityManager.getInstance().pushActivity(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getActionBar().hide();
		setContentView(R.layout.activity_reg);
		usernameEdit = (EditText) findViewById(R.id.edt_username);
		cellphoneEdit = (EditText) findViewById(R.id.edt_cellphone);
		passwordEdit = (EditText) findViewById(R.id.edt_password);
		repeatPasswordEdit = (EditText) findViewById(R.id.edt_repeat_password);
		validateCodeEdit = (EditText) findViewById(R.id.edt_validate_code);

		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.img_btn_validate_code).setOnClickListener(this);

		// Loads the captcha at once so an image is showing when the screen opens.
		loadValidateCode();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RegisterActivity");
		MobclickAgent.onResume(this);
	}

	/**
	 * Handles the automatic login that follows a successful registration.
	 */
	private final class LoginCallback extends TaskCallback {
		public LoginCallback(Context context) {
			super(context);
		}

		@Override
		public void handleError(final int respCode, final Exception e) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {
					// Runs on the UI thread; user-not-found and wrong-password errors are dropped
					// silently, and any other error falls back to TaskCallback's default handling.
					switch (ErrorCodes.fromException(e)) {
					case UserNotFoundException:
					case WrongPasswordException:
						break;
					default:
						LoginCallback.super.handleError(respCode, e);
					}
				}
			});
		}

		@Override
		protected void handleResult(int respCode, Object object) {
			Intent intent = null;
			// An account the ApiClient does not report as validated goes to phone validation; a
			// validated login with a null result opens the restaurant-info screen with action
			// addRestaurantInfo; otherwise no screen is started. This activity finishes in every
			// case.
			if (!((MyApp)getApplication()).downloader.validated) {
				intent = new Intent(RegActivity.this, ValidatePhoneActivity.class);
			} else {
				if (object == null) {
					intent = new Intent(RegActivity.this, AdminRestaurantInfoActivity.class);
					intent.setAction("addRestaurantInfo");
				}
			}
			if (intent != null)
				startActivity(intent);
			RegActivity.this.finish();
		}
	}

	final public class RegisterCallback extends TaskCallback {
		public RegisterCallback(Context context) {
			super(context);
		}

		@Override
		public void handleError(int respCode, Exception e) {
			// The context is the RegActivity passed in from onClick, cast back to reach its
			// fields.
			RegActivity activity = (RegActivity) context;
			switch (ErrorCodes.fromException(e)) {
			case UserExistException:
				activity.usernameEdit.setError("该用户已存在");
				activity.usernameEdit.requestFocus();
				break;
			case WrongIdentifyingCode:
				activity.validateCodeEdit.setError("验证码不正确");
				activity.validateCodeEdit.requestFocus();
				// A wrong code also fetches a fresh captcha image, so the next attempt is typed
				// against a new picture.
				activity.loadValidateCode();
				break;
			default:
				super.handleError(respCode, e);
			}
		}

		@Override
		protected void handleResult(int resultCode, Object object) {
			// The dialog cannot be cancelled by back or touch, which keeps the user on this screen
			// while the login runs.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(RegActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("注册成功，正在登录 ...");
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			progressDialog.show();
			// Registration succeeded: log in with the new account in the background.
			new Thread(new Runnable() {
				@Override
				public void run() {
					((MyApp)getApplication()).cache.clear();
					LoginTask task = new LoginTask(RegActivity.this, new LoginCallback(RegActivity.this));
					String account = usernameEdit.getText().toString();
					// The password is sent as the MD5 of account followed by password, so account
					// "bob" with password "123" hashes "bob123"; both are read from the fields at
					// this moment.
					task.login(account, Md5Utils.md5(account + passwordEdit.getText().toString()), "true");
				}					
			}).start();
		}
	}
}
