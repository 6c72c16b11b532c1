/*
 * Shows an app update prompt chosen by the launching intent's action and, on confirmation, starts
 * AppUpdateService to download the package. "recommend_update" shows a dialog built by
 * DialogUtils, and "must_update" shows a single-button dialog after finishing every activity
 * tracked by AppActivityManager. Any other action closes the screen at once. Dismissing either
 * dialog also finishes this activity.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.brinotro.diandian.data.DataManager;
import com.brinotro.util.DialogUtils;

/**
 * app更新界面Activity
 */
public class AppUpdateActivity extends Activity {
	
	private String action;
	private String newVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		action = i.getAction();
		AlertDialog dialog = null;
		
		if (this.action.equals("recommend_update")) {
			// newVersion is set only in this branch; the negative-button handler reads it later.
			this.newVersion = i.getStringExtra("param_new_version");
			dialog = DialogUtils.showMessageDialog("更新提醒", "发现新版本，是否升级为新版本？", 
					this, dialogClickListener);
		} else if (this.action.equals("must_update")) {
			dialog = new AlertDialog.Builder(this)
					.setTitle("更新提醒")
					.setMessage("新版有重大更新，请升级为新版本！")
					.setPositiveButton("确定", dialogClickListener).create();
			// 将其他Activity finish
			AppActivityManager.getInstance().finishAll();
		} else {
			finish();
			return;
		}
		// One dismiss listener covers every button, so the activity closes whatever the user
		// picks.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
			
		});
		dialog.show();
	}
	
	private DialogInterface.OnClickListener dialogClickListener = 
			new DialogInterface.OnClickListener() {
				
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The positive button starts the download with app_type 0, which AppUpdateService
			// treats as the currently installed app.
			if (which == AlertDialog.BUTTON_POSITIVE) {
				Intent intent = new Intent(AppUpdateActivity.this,
						AppUpdateService.class);
				intent.setAction("action_download_app");
				intent.putExtra("app_type", 0);
				startService(intent);
			} else if (which == AlertDialog.BUTTON_NEGATIVE) {
				// Declining saves the skipped version and the current time in milliseconds, both
				// as strings. This happens only for a recommended update.
				if (action.equals("recommend_update")) {
					// 保存不更新版本号
					// 通过MyApp中持有的DataManager实例保存参数设置
					DataManager dataStore = ((MyApp)getApplication()).dataStore;
					dataStore.savePref("ignore_appversion", newVersion);
					dataStore.savePref("ignore_appversion_date", 
							String.valueOf(System.currentTimeMillis()));
				}
			}
		}
	};
}
