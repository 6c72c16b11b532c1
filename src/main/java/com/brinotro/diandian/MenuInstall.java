/*
 * Shows one button that starts AppUpdateService with the action_download_app action and app_type
 * 1, then shows a downloading toast; the service does the download itself.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brinotro.util.ToastUtil;

public class MenuInstall extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_install);
		findViewById(R.id.button1).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			Intent downloadServiceIntent = new Intent(this, AppUpdateService.class);
			downloadServiceIntent.setAction("action_download_app");
			downloadServiceIntent.putExtra("app_type", 1);
			// Repeated taps start the service again each time.
			startService(downloadServiceIntent);
			ToastUtil.show(MenuInstall.this, "正在下载....");	
			break;
		}
	}

}
