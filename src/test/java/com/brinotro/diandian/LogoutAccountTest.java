/*
 * Checks closing an owner account from LogoutAccountActivity. Each test creates and signs in the
 * owner through Accounts, requests a voice code, reads it back from StubServer.lastVoiceCode and
 * submits it with the password. A fresh ApiClient login with the md5 of username plus password
 * then shows whether the account survived.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.api.UserNotFoundException;
import com.brinotro.stub.StubServer;
import com.brinotro.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutAccountTest {

    @Test
    public void ownerClosesHisAccountWithTheVoiceCode() throws Exception {
        Accounts.owner();
        Accounts.login("boss");
        LogoutAccountActivity close = Robolectric.buildActivity(LogoutAccountActivity.class).setup().get();
        // The username field is prefilled with the signed-in account.
        assertEquals("boss", close.usernameEdit.getText().toString());
        close.findViewById(R.id.btn_get_validate_code).performClick();
        Accounts.idle();
        ((EditText) close.findViewById(R.id.edt_password)).setText("secret");
        ((EditText) close.findViewById(R.id.edt_validate_code)).setText(StubServer.lastVoiceCode());
        // This first submit has the reminder box unchecked, so the screen must refuse with the
        // reminder message.
        close.findViewById(R.id.btn_logout_account).performClick();
        assertEquals("必须已阅读并充分理解《重要提醒》才能注销账户",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((CheckBox) close.findViewById(R.id.chk_agree_logout_account_important_reminder)).setChecked(true);
        close.findViewById(R.id.btn_logout_account).performClick();
        Accounts.idle();
        // A successful close leads back to the sign-in screen, and a later login throws
        // UserNotFoundException.
        assertEquals(LoginActivity.class.getName(), Accounts.next(close).getComponent().getClassName());
        try {
            new ApiClient().login("boss", Md5Utils.md5("boss" + "secret"));
            fail("the closed account still logs in");
        } catch (UserNotFoundException expected) {
        }
    }

    @Test
    public void aWrongVoiceCodeKeepsTheAccount() throws Exception {
        Accounts.owner();
        Accounts.login("boss");
        LogoutAccountActivity close = Robolectric.buildActivity(LogoutAccountActivity.class).setup().get();
        close.findViewById(R.id.btn_get_validate_code).performClick();
        Accounts.idle();
        close.passwordEdit.setText("secret");
        // The "x" prefix makes only the code wrong while every other input is valid, so the code
        // check alone must stop the close.
        close.validateCodeEdit.setText("x" + StubServer.lastVoiceCode());
        close.agreeCheckBox.setChecked(true);
        close.findViewById(R.id.btn_logout_account).performClick();
        Accounts.idle();
        assertEquals("验证码错误", close.validateCodeEdit.getError().toString());
        // No exception here means the account still exists.
        new ApiClient().login("boss", Md5Utils.md5("boss" + "secret"));
    }
}
