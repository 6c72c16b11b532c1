/*
 * Shows the contact page in a full-screen WebView with a spinner dialog over it. The spinner opens
 * before the load starts, and the nested client closes it when the page finishes.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ContactUsActivity extends Activity {

    private WebView webView;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity registers itself with the shared activity manager before building any
        // views.
        AppActivityManager.getInstance().pushActivity(this);
        getActionBar().setHomeButtonEnabled(true);

        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在加载...");
        progressDialog.show();

        // The client is attached before loadUrl so that the finish callback for this load reaches
        // it.
        webView.setWebViewClient(new ContactWebViewClient(this));
        webView.loadUrl("http://api.restaurant.example:300/contactUs");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes ContactUsActivity's loading spinner once the page has finished loading.
     */
    static final class ContactWebViewClient extends WebViewClient {

        /**
         * The client keeps the activity so it can reach its package-visible progressDialog field.
         */
        private final ContactUsActivity activity;

        ContactWebViewClient(ContactUsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Because of the isShowing check, a later page-finished call does nothing once the
            // dialog is closed.
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
        }
    }
}
