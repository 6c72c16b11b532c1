package com.brinotro.diandian.wxapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Holds the one WeChat API object of the app, created and registered on first use.
 */
public final class WXApiManager {

    /** The app id given by the WeChat open platform; the tree does not hold one. */
    private static final String APP_ID = null;

    private static WXApiManager instance;

    public final IWXAPI api;

    private WXApiManager(Context context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID);
        api.registerApp(APP_ID);
    }

    public static synchronized WXApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new WXApiManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return api.handleIntent(intent, handler);
    }
}
