/*
 * Shows a full-screen WebView that loads the intent's "url" extra with the app's session cookie
 * and lets the page call back into the app. onCreate registers the activity with
 * AppActivityManager, hands the intent to WXApiManager and enables JavaScript. It attaches a
 * JsBridge named brinotro only for a null url or an "https:" one, shows a spinner until the first
 * page finishes, then calls loadUrlWithCookies. The WebViewClient turns copy: links into clipboard
 * writes, sends http and https links to an outside viewer, and stops brinotro: URLs to show their
 * decoded messages.
 */
package com.brinotro.diandian.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.wxapi.WXApiManager;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.cookie.Cookie;

public class InnerWebActivity extends Activity implements IWXAPIEventHandler {

	public final class JsBridge {
	
		@JavascriptInterface
		public final void alert(String title, String message) {
			DialogUtils.showMessage(title, message, InnerWebActivity.this).show();
		}
		
		@JavascriptInterface
		public final void alertNotLogin() {
			DialogUtils.showSessionTimeout(InnerWebActivity.this);
		}
		
		@JavascriptInterface
		public final String checkWXPaySupport() {
			
			IWXAPI api = WXApiManager.getInstance(InnerWebActivity.this).api;
			
			boolean support = true;
			if (api.getWXAppSupportAPI() < 570425345) {
				support = false;
			}
			
			final String msg;
			if (!api.isWXAppInstalled()) {
				msg = "没有安装微信";
			} else if (!support) {
				msg = "不支持微信支付";
			} else {
				msg = null;
			}
			
			return msg;
		}
		
		@JavascriptInterface
		public final void close() {
			InnerWebActivity.this.finish();
		}
		
		@JavascriptInterface
		public final void share() {
			MyApp app = (MyApp)getApplication();
			app.share();
		}
		
		@JavascriptInterface
		public final void toast(String message) {
			ToastUtil.show(InnerWebActivity.this, message);
		}
		
		@JavascriptInterface
		public final void wxAuth() {
			WXApiManager wxManager = WXApiManager.getInstance(InnerWebActivity.this);
			if (!wxManager.api.isWXAppInstalled()) {
				ToastUtil.show(InnerWebActivity.this, "未安装微信客户端");
			} else if (!wxManager.api.isWXAppSupportAPI()) {
				ToastUtil.show(InnerWebActivity.this, "当前微信客户端，不支持API");
			} else {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "com_brinotro_diandian";
				wxManager.api.sendReq(req);
			}
		}
		
		@JavascriptInterface
		public final void wxpay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign) {
			WXApiManager wxManager = WXApiManager.getInstance(InnerWebActivity.this);
			PayReq req = new PayReq();
			req.appId = appId;
			req.partnerId = partnerId;
			req.prepayId = prepayId;
			req.nonceStr = nonceStr;
			req.timeStamp = timeStamp;
			req.packageValue = packageValue;
			req.sign = sign;
			req.extData = "diandian";
			wxManager.api.sendReq(req);
		}
	}
	
	public WebView webView;
	private String url;
	/**
	 * Shown in onCreate and dismissed in onPageFinished.
	 */
	public ProgressDialog progressDialog;
	private WXApiManager wxHelper;
	
	/**
	 * When ApiClient holds a session cookie, all WebView cookies are cleared and that one is set
	 * for url as a string such as "n=v; domain=d; path=/", then synced before the load. Without a
	 * session cookie, existing cookies stay as they are. createInstance has to run before
	 * getInstance().sync() is used.
	 */
	public final void loadUrlWithCookies(String url) {
		ApiClient api = ((MyApp)getApplication()).downloader;
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// serialize cookie
		Cookie cookie = api.sessionCookie;
		if (cookie != null) {
			cookieManager.removeAllCookie();
			String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain()
									+ "; path=" + cookie.getPath();
			cookieManager.setCookie(url, cookieString);
			CookieSyncManager.getInstance().sync();
		}
		webView.loadUrl(url);
	}
	
	@Override
	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppActivityManager.getInstance().pushActivity(this);
		
		getActionBar().setHomeButtonEnabled(true);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}
		url = getIntent().getStringExtra("url");
		
		wxHelper = WXApiManager.getInstance(this);
		// Lets the SDK dispatch a matching intent to this activity's onReq/onResp.
		wxHelper.handleIntent(intent, this);
		
		webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(webView);
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// Plain http pages get no brinotro object.
		if (url == null || url.startsWith("https:")) {
			webView.addJavascriptInterface(new JsBridge(), "brinotro");
		}
		webView.setWebChromeClient(new WebChromeClient());
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载...");
		progressDialog.show();
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (uri.getScheme().equalsIgnoreCase("copy")) {
					ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText(null, uri.getQueryParameter("data")));
					ToastUtil.show(InnerWebActivity.this, "已复制到剪贴板");
					
				} else if (uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Any URL containing "brinotro:" is a command, split on ':' into the command (part
				// 1), title (part 2) and message (part 3), e.g. brinotro:showMessage:T:M. Parts
				// are URL-decoded twice, so senders encode them twice, and a ':' inside a part
				// then arrives as %253A without breaking the split. Fewer than four parts or an
				// unknown command only stop loading.
				if (url != null && url.contains("brinotro:")) {
					view.stopLoading();
					String[] result = url.split(":");
					if (result.length >= 4) {
						if ("showMessageAndClose".equals(result[1])) {
							// This command ignores the title, toasts the message and closes the
							// activity.
							String encodedMessage = result[3];
							try {
								String msg = URLDecoder.decode(URLDecoder.decode(encodedMessage, "utf-8"), "utf-8");
								ToastUtil.show(InnerWebActivity.this, msg);
								finish();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else if ("showMessage".equals(result[1])) {
							String encodedTitle = result[2];
							String encodedMessage = result[3];
							try {
								String title = URLDecoder.decode(encodedTitle, "utf-8");
								String message = URLDecoder.decode(encodedMessage, "utf-8");
								title = URLDecoder.decode(title, "utf-8");
								message = URLDecoder.decode(message, "utf-8");
								DialogUtils.showMessage(title, message, InnerWebActivity.this).show();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				// Any exception from dismiss is ignored.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {}
			}
		});
		
		if (url != null) {
			loadUrlWithCookies(url);
		}
	}
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp response) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home button, enabled in onCreate, closes the activity.
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
