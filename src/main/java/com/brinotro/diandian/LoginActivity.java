/*
 * Decides at launch whether the login form is needed at all. A first run goes to the guide screen,
 * and a stored user type of 1, 2 or 3 with a saved restaurant goes straight to the waiter or
 * kitchen screen. Otherwise it fills the form from device preferences and passes the username and
 * an Md5Utils digest of username plus password to a LoginTask. The task reports download progress
 * through onProgress and its outcome through LoginCallback, which picks the next screen from the
 * downloader's userCategory. The loginTask field is the in-flight marker: while it is non-null new
 * attempts are refused, and once it is null onProgress stops the transfer.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotro.util.Logger;
import com.brinotro.util.Md5Utils;
import com.brinotro.util.Ref;
import com.brinotro.util.ToastUtil;
import com.brinotro.util.DialogUtils;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.NamedItem;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.api.BadRequestException;
import com.brinotro.diandian.api.DataException;
import com.brinotro.diandian.api.ErrorCodes;
import com.brinotro.diandian.api.UnauthorizedException;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.task.LoginTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.ui.admin.AdminMainActivity;
import com.brinotro.diandian.ui.admin.AdminRestaurantInfoActivity;
import com.brinotro.diandian.ui.kitchen.KitchenActivity;
import com.brinotro.diandian.ui.waiter.WaiterMainActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends Activity implements View.OnClickListener, ApiClient.ProgressListener {
    // Values for username and password at the time of the login attempt.
    String username;
    /**
     * After attemptLogin this holds the Md5Utils digest of username followed by the typed
     * password; before that it holds the digest saved under userPassword, or null if none was
     * saved.
     */
    String password;
    // UI references.
    private EditText usernameEdit;
    private EditText passwordEdit;
    private View loginForm;
    private CheckBox savePasswordBox;
    /**
     * Non-null while a login runs. attemptLogin returns early while it is set, and setting it to
     * null makes the next onProgress call return false.
     */
    LoginTask loginTask = null;
    ProgressDialog progressDialog = null;
    private ProgressDialog updateProgressDialog = null;
    /**
     * Makes the download dialog appear once per attempt; attemptLogin resets it, and handleResult
     * reads it to know which dialog to close.
     */
    private boolean updateStarted = false;
    /**
     * Time of the last progress bar refresh, used to limit refreshes to one per 500 ms.
     */
    private long lastProgressTime = 0;
    /**
     * Set by any edit to the password field after its watcher is attached, including the clear
     * done when the username changes.
     */
    private boolean passwordChanged = false;
    private DataManager settings;
    /**
     * Time of the previous back press, for the press-twice-to-exit check in onKeyDown.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppActivityManager.getInstance().pushActivity(this);
        MobclickAgent.updateOnlineConfig(this);
        // Started before the first-run branch, so the payment-channel refresh and update check run
        // even when this activity finishes straight away for the guide.
        new Thread(appUpdateCheckRunnable).start();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        settings = ((MyApp)getApplication()).dataStore;
        
        //First start, break for guide
        String firstRun = settings.getDevicePref("first_run");
        // A missing or "true" value means first launch; the flag is written before the redirect so
        // the guide is shown only once.
        if(firstRun==null || "true".equals(firstRun)) {
        	settings.savePref("first_run", "false");
        	Intent guideIntent = new Intent(this, GuideActivity.class);
        	startActivity(guideIntent);
        	finish();
        	return;
        }
        //Check if user already logged in
        int userType = settings.getIntPref("UserType", -1);
        // The deletion check runs for every saved type 1, 2 or 3, even when the restaurant check
        // below then sends the user to the form.
        if (1 == userType || 3 == userType || 2 == userType)
        	new Thread(deleteCheckRunnable).start();
        
        Restaurant restaurant = settings.getRestaurant();
        // Without a saved restaurant the type is forced to -1, which matches no case below, so the
        // login form is shown.
        if (restaurant == null)
        	userType = -1;
        Intent intent = null;
        // Types 1 and 3 share the waiter screen and 2 opens the kitchen; any other value leaves
        // intent null.
        switch(userType) {
        case 1:
        case 3:
        	intent = new Intent(this, WaiterMainActivity.class);
            break;
        case 2:
        	intent = new Intent(this, KitchenActivity.class);
            break;
        }
        if(intent!=null) {
        	startActivity(intent);
        	finish();
        	return;
        }
        //No user, show login ui
        setContentView(R.layout.activity_login);

        // Set up the login form.
        passwordEdit = (EditText) findViewById(R.id.edt_password);
        username = settings.getDevicePref("username");
        if (username == null)
        	username = "";
        usernameEdit = ((EditText) findViewById(R.id.edt_username));
        // Set before the text watcher is added at 139, so this prefill does not clear the password
        // field.
        usernameEdit.setText(username);
        usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The account-type hint shows only while the field is focused and empty; losing
				// focus or typing clears it.
				if(hasFocus && usernameEdit.getText().length()==0) {
					usernameEdit.setError("可使用管理者/服务员/收银员/后厨账号");
				}
				else
					usernameEdit.setError(null);
				
			}
		});
        usernameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A saved digest belongs to one username, so any username edit clears the
				// password. The clear fires the password watcher, which sets passwordChanged, so
				// the next attempt hashes whatever is typed.
				passwordEdit.setText(""); 
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        password = settings.getDevicePref("userPassword");
        savePasswordBox = (CheckBox)findViewById(R.id.chk_save_pwd);
        // The box starts checked only when a digest was saved. The six asterisks are a display
        // mask, set before the watcher at 170 is attached, so they do not count as an edit.
        savePasswordBox.setChecked(password != null);
        if (password != null)
        	passwordEdit.setText("******");
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // keyEvent is null for IME actions, hence the null check before reading the key
                // code.
                if (id == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordChanged = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

        loginForm = findViewById(R.id.login_form);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_reset_password).setOnClickListener(this);
        
        // Built once and reused for every download. The number format shows the KB values that
        // onProgress computes.
        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.setCanceledOnTouchOutside(false);
        updateProgressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        updateProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nulling loginTask makes the next onProgress return false, which stops the
				// transfer. The cached update.dat is only marked for deletion at VM exit, and the
				// form is shown again.
				if(loginTask!=null) {
	            	loginTask.cancel(true);
	            	loginTask = null;
	            }
				File updateFile = new File(getCacheDir(), "update.dat");
				updateFile.deleteOnExit();
				showUpdateProgressDialog(false);
			}
		});
    }

    //Check for App version
	private Runnable appUpdateCheckRunnable = new Runnable() {
		
		// Runs on a background thread with its own ApiClient. Any failure while listing payment
		// channels is swallowed, so the update check below still runs.
		@Override
		public void run() {
			ApiClient client = new ApiClient();
			DataManager manager = ((MyApp)getApplication()).dataStore;
			//获取最新支付通道
			try {
				Restaurant rest = manager.getRestaurant();
				if(rest != null) {
					List<NamedItem> items = client.listPaymentChannels(rest.id, 0);
					if(items != null) {
						JSONArray array = new JSONArray();
						for(NamedItem item : items) {
							array.put(item.toJson());
						}
						// Channels are stored as a JSON array of each item's toJson output under
						// casher_pay_channel.
						manager.savePref("casher_pay_channel", array.toString());
					}
				}
			} catch (Exception e) {}
			//检测应用更新
	        try {
	        	Ref<Integer> newVersion = new Ref<Integer>();
				int statusCode = client.getAppVersion(LoginActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, newVersion);
				// 201 forces an update and 200 recommends one; any other status leaves the user on
				// this screen.
				if(statusCode == 200 || statusCode == 201) {
					//如果为推荐更新，则在7日内只提示一次
					if(200 == statusCode) {
						String ignoredVersion = manager.getDevicePref("ignore_appversion");
						String ignoredDate = manager.getDevicePref("ignore_appversion_date");
						long days = 0;
						if(ignoredDate != null)
							try {
								// Whole days since the version was ignored, at 86,400,000 ms per
								// day. For example, an ignore five days ago gives 5, which is
								// under 7, so the prompt is skipped. An unparsable date leaves
								// days at 0, which also skips it.
								days = (System.currentTimeMillis() - Long.valueOf(ignoredDate))/86400000;
							}
							catch(Exception ex) {}
						// Only a recommended update for the same ignored version within 7 days is
						// suppressed; a newer version prompts at once.
						if(ignoredVersion != null && ignoredVersion.equals(newVersion.value.toString()) && days < 7) {
							return;
						}
					}
					Intent intent = new Intent(LoginActivity.this , AppUpdateActivity.class);
					switch(statusCode) {
					case 201:
						intent.setAction("must_update");
						break;
					case 200:
						intent.setAction("recommend_update");
						intent.putExtra("param_new_version", newVersion.value.toString());
						break;
					}
					// Started from the background thread using this activity as the context.
					LoginActivity.this.startActivity(intent);
				}
			} catch (Exception e) {
				// Only the exception message is logged; the user sees nothing.
				Logger.getInstance().log("LoginActivity.AppNewCheckRunnable", e.getMessage());
			}
		}
	};
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
	protected void onDestroy() {
        // Pairs with pushActivity in onCreate, which also runs on the paths that finish early.
        AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
     * Attempts to sign in the account specified by the login form.
     * If the username is missing, the error is presented and no actual
     * login attempt is made.
     */
    public void attemptLogin() {
        // Refuses a second attempt while one is running.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        usernameEdit.setError(null);
        passwordEdit.setError(null);

        // Store values at the time of the login attempt.
        username = usernameEdit.getText().toString();
        
        // The saved digest is reused only when the password field was never edited. If a saved
        // digest exists and the user only presses sign in, no hashing happens.
        if (passwordChanged || password == null) {
	        password = passwordEdit.getText().toString();
	        // The username is the salt: for "bob" and "123" the digest is of "bob123".
	        password = Md5Utils.md5(username + password);
        }
        
        boolean cancel = false;
        View focusView = null;

        // Username is required.
        if (TextUtils.isEmpty(username)) {
            usernameEdit.setError(getString(R.string.error_field_required));
            focusView = usernameEdit;
            cancel = true;
        }
        
        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
        	showProgressDialog("登录中,请稍候...");
            // Each attempt gets a new callback. Setting listener routes download progress to
            // onProgress, and "false" is the mode sent on a plain login.
            loginTask = new LoginTask(this, new LoginCallback(this));
            loginTask.listener = this;
            updateStarted = false;
            loginTask.login(username, password, "false");
        }
    }
    
    /**
     * progress
     * @param progress
     * @param maximum
     * @return Boolean return value indicates whether or not to continue processing the task
     */
	@Override
	public boolean onProgress(final long progress, final long maximum) {
		// A null task means the user cancelled or the attempt ended, so false tells the task to
		// stop.
		if(loginTask == null)
			return false;//Canceled, return false to terminate network processing
		this.runOnUiThread(new Runnable() {
			public void run() {
				//Dismiss progress dialog
				if(progressDialog != null && progressDialog.isShowing()) {
					// The first progress call replaces the spinner with the download dialog.
					progressDialog.dismiss();
					progressDialog = null;
				}
				//Show the download progress dialog once
				if(!updateStarted) {
					updateStarted = true;
					showUpdateProgressDialog(true);
				}
				// Until the transfer completes, the bar refreshes at most every 500 ms. The cast
				// applies before the division, so 2,097,152 bytes shows as 2048 KB.
				if(progress != maximum) {
					//There is a refresh progress on UI every half second 
					if (lastProgressTime + 500 < System.currentTimeMillis()) {
						updateProgressDialog.setProgress((int)progress/1024);
						updateProgressDialog.setMax((int)maximum/1024);
						lastProgressTime = System.currentTimeMillis();
					}
				}
				else {
					// The final value is applied regardless of the throttle, and the cancel button
					// is re-enabled for the processing phase.
					updateProgressDialog.setProgress((int)progress/1024);
					updateProgressDialog.setMessage("下载数据完毕，正在处理...");
					Button btn = updateProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					if(btn != null)
		            	btn.setEnabled(true);
				}
			}});

		return true;//Return false to terminate network processing
	}
	
	/**
	 * Shows or hides the download progress dialog.
	 * @param update true to show it and hide the login form, false to dismiss it
	 */
	private void showUpdateProgressDialog(boolean update) {
		// Showing is skipped if the dialog is already visible; hiding always dismisses it and
		// restores the form.
		if(!update || !updateProgressDialog.isShowing()) {
			loginForm.setVisibility(update ? View.GONE : View.VISIBLE);
			if(update) {
				updateProgressDialog.setMessage("正在下载餐厅数据...");
				Button btn = updateProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if(btn != null)
	            	btn.setEnabled(true);
				updateProgressDialog.show();
			}
			else
				updateProgressDialog.dismiss();
		}
	}
	
	/**
	 * Clears loginTask before anything else in both outcomes, so a new attempt is allowed
	 * afterwards.
	 */
	final class LoginCallback extends TaskCallback {

		public LoginCallback(Context context) {
			super(context);
		}

		/**
		 * Dialog work is posted to the UI thread. User-not-found and wrong-password both show the
		 * same incorrect-password alert.
		 */
		@Override
		public void handleError(final int statusCode, final Exception error) {
			loginTask = null;
			runOnUiThread(new Runnable() {
			    public void run() {
			    	if(progressDialog != null)
			    		progressDialog.dismiss();
			    	switch(ErrorCodes.fromException(error)) {
			    	case UserNotFoundException:
			    	case WrongPasswordException:
						DialogUtils.showAlert(context, android.R.string.dialog_alert_title, R.string.error_incorrect_password, null).show();
						break;
					// A kitchen conflict asks the user to choose. OK resends with "true" and the
					// other button resends with "falseAndNew", each building a new task because
					// loginTask was cleared above.
					case KitchenExistException: 
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setTitle("提示");
						builder.setMessage(R.string.kitchen_exist);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
						    //替换
						    if(loginTask==null)
				            	loginTask = new LoginTask(LoginActivity.this, new LoginCallback(LoginActivity.this));
				            showProgressDialog("正在注册设备,请稍候...");
				            progressDialog.show();
				            loginTask.login(username, password, "true");
						  }
						});
						builder.setNegativeButton("不替换", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
						    //不替换
						    if(loginTask==null)
				            	loginTask = new LoginTask(LoginActivity.this, new LoginCallback(LoginActivity.this));
				            showProgressDialog("正在注册设备,请稍候...");
				            progressDialog.show();
				            loginTask.login(username, password, "falseAndNew");
						  }
						});
						builder.create().show();						
						break;
					default:
						// Every other error gets the default TaskCallback handling.
						LoginCallback.super.handleError(statusCode, error);
			    	}
			    }
			});
		}

		@Override
		protected void handleResult(int statusCode, Object result) {
			loginTask = null;
			// Closes whichever dialog this attempt showed: the download dialog if progress
			// arrived, otherwise the spinner.
			if (updateStarted)
				showUpdateProgressDialog(false);
			else
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			
            //Save password if requested
            if (savePasswordBox.isChecked())
            	settings.savePref("userPassword", password);
            else
            	settings.savePref("userPassword", null);
            
            //Open the screen for the logged in user type
            UpdateDownloader downloader = ((MyApp)getApplication()).downloader;
            Intent intent = null;
            switch(downloader.userCategory) {
            case 0:
            	// An unvalidated category 0 goes to phone validation; a validated one falls
            	// through to the category 4 branch.
            	if(!downloader.validated) {
            		intent = new Intent(LoginActivity.this, ValidatePhoneActivity.class);
            		break;
            	}
            // A non-null result opens the admin main screen; a null one opens restaurant setup
            // with the addRestaurantInfo action.
            case 4:
            	//No restaurant yet: ask for the restaurant info
            	if(result != null)
            		intent = new Intent(LoginActivity.this, AdminMainActivity.class);
            	else {
            		intent = new Intent(LoginActivity.this, AdminRestaurantInfoActivity.class);
            		intent.setAction("addRestaurantInfo");
            	}
            	break;
            case 1:
            case 3:
            	// Waiter and kitchen screens start as MAIN with the HOME category in a new task.
            	intent = new Intent(context , WaiterMainActivity.class);
            	intent.setAction(Intent.ACTION_MAIN);
    			intent.addCategory(Intent.CATEGORY_HOME);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	break;
            case 2:
            	intent = new Intent(context , KitchenActivity.class);
            	intent.setAction(Intent.ACTION_MAIN);
    			intent.addCategory(Intent.CATEGORY_HOME);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	break;
            }
            // An unknown category leaves intent null, so this screen stays open.
            if(intent != null) {
            	startActivity(intent);
            	finish();
            }
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Page and session tracking end here and restart in onResume.
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LoginActivity");
		MobclickAgent.onResume(this);
	}
	
	
	
	/**
	 * The spinner is created lazily and reused. The fields that dismiss it may set it to null, and
	 * the next call then builds a fresh one.
	 */
	final void showProgressDialog(String message) {
		if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
		progressDialog.setMessage(message);
		progressDialog.show();
    }

	//检测注册用户是否被删除了
	private Runnable deleteCheckRunnable = new Runnable() {
		
		// Runs on a background thread. A 200 from checkUserValid resets UserType to -1 and opens
		// the deletion notice in a new task.
		@Override
		public void run() {
			ApiClient client = new ApiClient();
			try {
				int ret = client.checkUserValid(settings.getDevicePref("username"));
				switch(ret) {
				case 200:
					
					settings.savePref("UserType", "-1");
					Intent intent = new Intent(LoginActivity.this, DeleteDeviceNotify.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("HintText", "当前用户已被删除，如有疑问请联系餐厅管理者！");
					LoginActivity.this.startActivity(intent);
					break;
				}
			} catch (IOException | UnauthorizedException | BadRequestException | DataException e) {
			}
		}
	};
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
        	// check whether press twice
        	if(System.currentTimeMillis() - lastBackPressTime > 2000) {
        		ToastUtil.show(this, "再按一次退出程序");
        		lastBackPressTime = System.currentTimeMillis();
        	}
        	else {
	    		finish();
	    		// finish closes this screen and exitApp then ends the whole app.
	    		MyApp.exitApp();
        	}

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sign_in:
			attemptLogin();
			break;
		case R.id.btn_register:
			Intent intent = new Intent(this, RegActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_reset_password:
			intent = new Intent(this, ResetPasswordActivity.class);
			// Passes the username field, which is the saved name or the one from the last attempt,
			// not necessarily the current text.
			intent.putExtra("UserName", username);
			startActivity(intent);
			break;
		}
	}

}
