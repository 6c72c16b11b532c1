/*
 * Shows the share page for a sharer who has verified by phone. onCreate lets the parent set up the
 * web view, then reads the stored share code. With a code it adds a JavaScript bridge and loads
 * the share page with the code as a query. Without one it opens ShareLogin and closes itself. Back
 * goes through the page's history before leaving the screen.
 */
package com.brinotro.diandian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.net.ApiUrls;

public class ShareCode extends InnerWebActivity {

    private LocalCacheStore settings;

    @Override
    public void onBackPressed() {
        // 判断是否能返回
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept in a field so the JavaScript logout can clear the stored code later.
        settings = ((MyApp) getApplication()).dataStore;

        String shareCode = settings.getDevicePref("share_code");
        if (shareCode != null) {

            // Registered before the page loads so its script can call shareApi.logout(), which
            // clears the stored code and closes this screen.
            webView.addJavascriptInterface(new JsShareApi(), "shareApi");
            loadUrlWithCookies(ApiUrls.getApiUrl("v2/share/index") + "?ShareCode="
                            + shareCode);
        } else { // 未登录
            startActivity(new Intent(this, ShareLogin.class));
            finish();
        }
    }

    final class JsShareApi {

        @JavascriptInterface
        public final void logout() {
            settings.savePref("share_code", null);
            finish();
        }

    }

}
