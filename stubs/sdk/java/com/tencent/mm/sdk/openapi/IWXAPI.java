// Stand-in for the old WeChat Open SDK's API interface (com.tencent.mm.sdk.openapi.IWXAPI), which cannot
// be had here. WXAPIFactory's implementation reports that WeChat is not installed on this machine.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}
