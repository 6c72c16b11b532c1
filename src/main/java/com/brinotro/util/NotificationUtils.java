package com.brinotro.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brinotro.diandian.R;

/**
 * System notifications (no channel: the app targets an SDK below 26).
 */
public final class NotificationUtils {

    private static int nextId = 1;

    /**
     * Shows a notification with the app icon, the title and text; tapping it starts intent.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void showNotification(Context context, String title, String text, Intent intent) {
        int id = nextId++;
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis());
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.getNotification());
    }
}
