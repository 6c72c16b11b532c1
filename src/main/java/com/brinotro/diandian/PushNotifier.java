package com.brinotro.diandian;

import android.content.Context;
import android.content.Intent;

import com.brinotro.util.NotificationUtils;

/**
 * Turns a pushed message into a system notification; tapping it opens the app at its start screen,
 * which routes a logged-in user to his own screen.
 */
public final class PushNotifier {

    private final Context context;

    public PushNotifier(Context context) {
        this.context = context;
    }

    public void show(String title, String content, int type) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationUtils.showNotification(context, title, content, intent);
    }
}
