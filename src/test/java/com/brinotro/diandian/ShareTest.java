/*
 * Runs the share sign-in through its activities. MyApp.share opens ShareCode. With no saved share
 * code, ShareCode finishes and opens ShareLogin. There, a phone number and the SMS code read from
 * StubServer.lastSmsCode yield a share_code stored in the device prefs. A new ShareCode then loads
 * the index page with that code, and the page's JavaScript interface clears the code again on
 * logout.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brinotro.diandian.ui.ShareCode;
import com.brinotro.diandian.ui.ShareLogin;
import com.brinotro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The share sign-in against the replacement server (/v2/share/sendCode, /v2/share/login, /v2/share/index). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareSignsInWithTheSmsCodeAndLogsOut() throws Exception {
        Accounts.owner();
        // share starts its activity from the application, so the intent is read from the
        // application's shadow.
        Accounts.app().share();
        Intent share = shadowOf(Accounts.app()).getNextStartedActivity();
        ShareCode noCode = Robolectric.buildActivity(ShareCode.class, share).setup().get();
        // With no share_code saved yet, ShareCode finishes itself and hands over to ShareLogin.
        assertTrue(noCode.isFinishing());
        Intent signIn = shadowOf(noCode).getNextStartedActivity();
        assertEquals(ShareLogin.class.getName(), signIn.getComponent().getClassName());

        ShareLogin login = Robolectric.buildActivity(ShareLogin.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.edt_cell_phone)).setText("13800000000");
        login.findViewById(R.id.btn_get_code).performClick();
        Accounts.idle();
        assertEquals("已发送验证到指定手机", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edt_validate_code)).setText(StubServer.lastSmsCode());
        login.findViewById(R.id.btn_submit).performClick();
        Accounts.idle();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(ShareCode.class.getName(), page.getComponent().getClassName());
        String code = Accounts.app().dataStore.getDevicePref("share_code");

        ShareCode shareCode = Robolectric.buildActivity(ShareCode.class, page).setup().get();
        // The page URL is the index address with the code as its ShareCode query parameter.
        // StubServer.request confirms that the served page contains the same code.
        assertEquals("https://api.brinotro.com/v2/share/index?ShareCode=" + code,
                shadowOf(shareCode.webView).getLastLoadedUrl());
        assertTrue(StubServer.request("https://api.brinotro.com/v2/share/index",
                java.util.Collections.singletonMap("ShareCode", code), null).contains(code));

        // the page's logout link calls shareApi.logout()
        Object shareApi = shadowOf(shareCode.webView).getJavascriptInterface("shareApi");
        // setAccessible(true) lets the reflective call through even when the interface object's
        // class is not public.
        java.lang.reflect.Method logout = shareApi.getClass().getMethod("logout");
        logout.setAccessible(true);
        logout.invoke(shareApi);
        // Logging out through the interface removes share_code and closes the page.
        assertNull(Accounts.app().dataStore.getDevicePref("share_code"));
        assertTrue(shareCode.isFinishing());
    }

    @Test
    public void aWrongSmsCodeGivesNoShareCode() throws Exception {
        Accounts.owner();
        ShareLogin login = Robolectric.buildActivity(ShareLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_cell_phone)).setText("13800000000");
        login.findViewById(R.id.btn_get_code).performClick();
        Accounts.idle();
        ((EditText) login.findViewById(R.id.edt_validate_code)).setText("x" + StubServer.lastSmsCode());
        login.findViewById(R.id.btn_submit).performClick();
        Accounts.idle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(Accounts.app().dataStore.getDevicePref("share_code"));
    }
}
