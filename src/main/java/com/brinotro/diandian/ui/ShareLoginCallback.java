/*
 * Completes the share login. For response code 0 it reads ShareCode from the response data, saves
 * it as the share_code preference, opens ShareCode and closes the login screen. A nonzero code, or
 * data without a ShareCode key, only shows a long toast and leaves the login screen open. A null
 * result does nothing.
 */
package com.brinotro.diandian.ui;

import android.content.Context;
import android.content.Intent;

import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.net.LoginResponse;
import com.brinotro.diandian.task.TaskCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class ShareLoginCallback extends TaskCallback {
	final ShareLogin shareLogin;
	ShareLoginCallback(ShareLogin login, Context context) {
		super(context);
		shareLogin = login;
	}

	@Override
	protected final void handleResult(int requestCode, Object result) {
		if (result != null) {
			LoginResponse response = (LoginResponse) result;

			if (response.code != 0) {
				ToastUtil.showLong(shareLogin,response.message);
				return;
			}

			JSONObject obj;
			try {
				obj = response.data;

				// JSONObject.getString throws JSONException when the key is missing, which lands
				// in the catch below before anything is saved.
				String shareCode = obj.getString("ShareCode");

				MyApp app = (MyApp) shareLogin.getApplication();

				// record this login
				LocalCacheStore dataStore = app.dataStore;

				// Stored under the same key that ShareCode reads on start and its JavaScript
				// logout clears.
				dataStore.savePref(
						"share_code",
						shareCode);

			} catch (JSONException e) {
				ToastUtil.showLong(shareLogin,e.getMessage());
				return;
			}

			// Reached only after the code has been saved, so ShareCode finds it and does not
			// bounce back to login.
			shareLogin.startActivity(new Intent(shareLogin, ShareCode.class));
			shareLogin.finish();

		}
	}
}
