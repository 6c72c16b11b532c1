/*
 * Handles the reply to a verification-code request sent from ShareLogin. Response code 0 shows a
 * sent notice and moves focus to the code field. An error or any other code stops the countdown,
 * restores the button's label, enables it, and then reports the error or the server message.
 */
package com.brinotro.diandian.ui;

import android.content.Context;

import com.brinotro.util.ToastUtil;
import com.brinotro.diandian.R;
import com.brinotro.diandian.net.LoginResponse;
import com.brinotro.diandian.task.TaskCallback;

final class GetCodeCallback extends TaskCallback {
	final ShareLogin shareLogin;
	GetCodeCallback(ShareLogin login, Context context) {
		super(context);
		shareLogin = login;
	}

	@Override
	public final void handleError(int requestCode, Exception e) {
		// Cancelling the countdown task first keeps later ticks from overwriting the restored
		// label.
		shareLogin.setCountdown(false);

		shareLogin.runOnUiThread(new CodeButtonUpdater(shareLogin, shareLogin.getResources().getString(R.string.get_phone_validate_code), true));

		// The parent's error handling runs after the button is restored.
		super.handleError(requestCode, e);
	}

	@Override
	protected final void handleResult(int requestCode, Object result) {
		LoginResponse response = (LoginResponse) result;

		switch (response.code) {

			case 0: // 验证码已发送
				ToastUtil.show(shareLogin,"已发送验证到指定手机");
				shareLogin.codeInput.requestFocus();
				break;
			default:
				shareLogin.setCountdown(false);

				shareLogin.runOnUiThread(new CodeButtonUpdater(shareLogin, shareLogin.getResources().getString(R.string.get_phone_validate_code), true));

                ToastUtil.show(shareLogin,response.message);
                break;
		}
	}
}
