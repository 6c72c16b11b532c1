/*
 * Checks the two broadcast receivers by calling onReceive directly with the application as the
 * context. message wraps a JSON payload as the custom_content extra of a push-message intent. A
 * payload with type "1" produces a notification, while type "x" does not. The boot broadcast must
 * start P2PService.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brinotro.diandian.logic.P2PService;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Intent message(String customContent) {
        return new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("custom_content", customContent);
    }

    @Test
    public void pushedTextMessageBecomesANotification() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CustomPushReceiver receiver = new CustomPushReceiver();
        // A payload with type "x" is ignored, and no notification is posted.
        receiver.onReceive(app, message("{\"title\":\"结账\",\"content\":\"A1 请结账\",\"type\":\"x\"}"));
        assertEquals(0, shadowOf(manager).size());
        // The same payload with type "1" posts one notification, and its title is the payload's
        // title.
        receiver.onReceive(app, message("{\"title\":\"结账\",\"content\":\"A1 请结账\",\"type\":\"1\"}"));
        assertEquals(1, shadowOf(manager).size());
        assertEquals("结账", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void bootStartsTheSyncService() {
        // The started service is read from the application's shadow, since the receiver was given
        // the application as its context.
        new AutoRunReceiver().onReceive((MyApp) RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(P2PService.class.getName(),
                shadowOf((MyApp) RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
