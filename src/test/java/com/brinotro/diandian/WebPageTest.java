/*
 * Exercises the app's web screens under Robolectric's WebView shadow. InnerWebActivity loads its
 * url extra with the session cookie, exposes a JavaScript bridge on some pages and turns special
 * URLs into clipboard copies, dialogs, toasts and outside views. BuyOrRenewWebActivity builds its
 * page address from the restaurant id, and ContactUsActivity shows a spinner until its page
 * finishes. Because the shadow never loads real pages, the URL commands are fed straight to the
 * activity's WebViewClient.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.ui.BuyOrRenewWebActivity;
import com.brinotro.diandian.ui.InnerWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void innerWebPageGetsTheSessionTheBridgeAndTheUrlCommands() throws Exception {
        ApiClient owner = Accounts.owner();
        Restaurant restaurant = owner.addRestaurant("面馆", "", "boss");
        // Signing in first gives the app the session whose express.sid cookie InnerWebActivity
        // must copy into CookieManager for the loaded URL.
        Accounts.login("boss");
        String url = "https://api.brinotro.com/v2/share/index";
        InnerWebActivity web = Robolectric.buildActivity(InnerWebActivity.class,
                new Intent().putExtra("url", url).putExtra("title", "页面")).setup().get();
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(url).contains("express.sid="));

        // The bridge is an inner class, so it is made on the live activity; with no such client
        // installed on the test device, both calls answer with their not-installed messages.
        InnerWebActivity.JsBridge bridge = web.new JsBridge();
        assertEquals("没有安装微信", bridge.checkWXPaySupport());
        bridge.wxAuth();
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());

        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        // A copy URL is consumed, so it returns true. Its percent-encoded data argument is decoded
        // before it goes on the clipboard, giving the text asserted next.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "copy://clip?data=A1%E6%A1%8C"));
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A1桌", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The bridge is registered for the first page's URL, while a link to an outside page is
        // handed to another app through ACTION_VIEW instead of loading in place.
        assertNotNull(shadowOf(web.webView).getJavascriptInterface("brinotro"));
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "http://www.vendor.example/usermanual.html"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
        // Opened directly on that outside URL, the screen registers no bridge object at all.
        InnerWebActivity plain = Robolectric.buildActivity(InnerWebActivity.class,
                new Intent().putExtra("url", "http://www.vendor.example/usermanual.html")).setup().get();
        assertNull(shadowOf(plain.webView).getJavascriptInterface("brinotro"));
        // These commands arrive in onPageStarted as colon-separated parts after the scheme: a
        // command name, a title and a message. The %25 sequences mean each part is percent-encoded
        // twice, and the asserted title is the decoded text.
        client.onPageStarted(web.webView, "brinotro:showMessage:%25E6%258F%2590%25E7%25A4%25BA:ok", null);
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // For showMessageAndClose the title part is just an underscore; only the message is shown,
        // as a toast, and the screen then finishes.
        client.onPageStarted(web.webView, "brinotro:showMessageAndClose:_:%25E5%25B7%25B2%25E6%2594%25AF%25E4%25BB%2598", null);
        assertEquals("已支付", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());

        // TYPE_RENEW makes the screen build the renewal URL from the signed-in restaurant's id
        // instead of reading a url extra.
        BuyOrRenewWebActivity renew = Robolectric.buildActivity(BuyOrRenewWebActivity.class,
                new Intent().putExtra(BuyOrRenewWebActivity.EXTRA_TYPE, BuyOrRenewWebActivity.TYPE_RENEW)).setup().get();
        assertEquals("https://api.shop.example/restaurant/buy/showRenewals?RestaurantID=" + restaurant.id,
                shadowOf(renew.webView).getLastLoadedUrl());
        assertEquals(renew.getString(R.string.menu_item_buyme), renew.getTitle().toString());
    }

    @Test
    public void contactPageClosesItsSpinnerWhenLoaded() {
        // The WebView is the first child of the content root. progressDialog stays showing after
        // setup, and only onPageFinished dismisses it.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) contact.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://api.restaurant.example:300/contactUs", shadowOf(webView).getLastLoadedUrl());
        assertTrue(contact.progressDialog.isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://api.restaurant.example:300/contactUs");
        assertFalse(contact.progressDialog.isShowing());
    }
}
