/*
 * Receives push events and forwards the ones that carry custom JSON content to the app's
 * PushNotifier as a title, content and type. Text messages take all three values from the JSON.
 * Shown notifications take the title and content from the notification and pass on only type 1. A
 * bad JSON string or a type that is not a number is printed and dropped, so no notifier call is
 * made. The other callbacks take no action.
 */
package com.brinotro.diandian;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPushReceiver extends XGPushBaseReceiver {
    /**
     * The notifier is looked up on each call, and the event is silently dropped while the
     * application returns no notifier.
     */
    private static void showNotification(Context context, String title, String content, int type) {
        // The cast requires the application object to be a MyApp.
        PushNotifier pushNotifier = ((MyApp)context.getApplicationContext()).getPushNotifier();
        if (pushNotifier != null) {
            pushNotifier.show(title, content, type);
        }
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {

    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult result) {

    }

    /**
     * Only shown notifications whose custom content has type 1 are passed on. Empty content and
     * other types are ignored, and so is a type that is not a number.
     */
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult) {
        String customContent = showedResult.getCustomContent();
        if (!TextUtils.isEmpty(customContent)) {
            try {
                JSONObject jsonObject = new JSONObject(customContent);

                // 取得自定义的type域
                int type = Integer.parseInt(jsonObject.getString("type"));
                switch (type) {
                    case 1:
                        showNotification(context,
                                showedResult.getTitle(),
                                showedResult.getContent(),
                                type);
                        break;
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {

    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // Unlike the shown-notification path, any numeric type is forwarded. For example,
        // {"title":"A","content":"B","type":"3"} leads to show("A", "B", 3).
        String customContent = message.getCustomContent();

        if (!TextUtils.isEmpty(customContent)) {
            try {
                // A missing "title", "content" or "type" key throws a JSONException, so nothing is
                // shown.
                JSONObject jsonObject = new JSONObject(customContent);
                showNotification(context,
                        jsonObject.getString("title"),
                        jsonObject.getString("content"),
                        Integer.parseInt(jsonObject.getString("type")));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {

    }
}
