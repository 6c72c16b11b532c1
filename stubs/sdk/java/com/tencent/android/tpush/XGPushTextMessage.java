// Stand-in for the Tencent XG push SDK's text (pass-through) message (com.tencent.android.tpush.XGPushTextMessage).
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String customContent;

    XGPushTextMessage(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }
}
