/*
 * Shows the HintText extra as a toast, then finishes every activity tracked by AppActivityManager
 * and closes itself as well.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinotro.util.ToastUtil;

/**
 * 删除设备提示Activity，显示提示文字并关闭所有Activity
 * 
 */
public class DeleteDeviceNotify extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		String text = i.getStringExtra("HintText");
		ToastUtil.showToast(this, text);

		// 将其他Activity finish
		AppActivityManager.getInstance().finishAll();
		finish();
	}

}
