/*
 * Tests P2PService in two roles. Bound, its phone-state listener feeds a call log and an in-call
 * flag that are read through the AIDL binder. Started, it compares the local restaurant data with
 * the server and imports what is newer. The second test builds its own server state, so it starts
 * and resets StubServer itself.
 */
package com.brinotro.diandian.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.stub.StubServer;
import com.brinotro.util.Md5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** P2PService's phone watch, served through its binder, and its periodic data check. */
@RunWith(RobolectricTestRunner.class)
public class P2PServiceTest {

    @Test
    public void incomingCallsAndCallStateAreServedThroughTheBinder() throws Exception {
        P2PService service = Robolectric.buildService(P2PService.class).create().startCommand(0, 1).get();
        // asInterface wraps the IBinder from onBind in the P2PServiceInterface that clients call.
        P2PServiceInterface binder = P2PServiceInterface.Stub.asInterface(service.onBind(null));
        assertTrue(binder.isRunning());
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        // Six rings for numbers ending 1 to 6 leave five entries with the latest, 13800000006,
        // first, so new calls go to the front and the log holds five here.
        for (int i = 1; i <= 6; i++) {
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "1380000000" + i);
        }
        // OFFHOOK marks a call in progress, and IDLE clears it.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals(5, binder.getCallLog().size());
        assertEquals("13800000006", binder.getCallLog().get(0).number);
        assertTrue(binder.isInCall());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(binder.isInCall());
    }

    @Test
    public void startedServiceChecksForNewerRestaurantData() throws Exception {
        StubServer.start();
        StubServer.reset();
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // The owner signs in on app.downloader, the client the app itself holds, instead of on a
        // new ApiClient.
        ApiClient boss = app.downloader;
        List<NameValuePair> size = new ArrayList<NameValuePair>();
        size.add(new BasicNameValuePair("Width", "180"));
        size.add(new BasicNameValuePair("Height", "60"));
        boss.getRequest("https://api.restaurant.example/validateCode", size).getEntity().consumeContent();
        Employee owner = new Employee();
        owner.name = "boss";
        owner.cellPhone = "13800000000";
        boss.registerUser(owner, Md5Utils.md5("bosssecret"), StubServer.lastCaptcha());
        boss.login("boss", Md5Utils.md5("bosssecret"));
        Restaurant r = boss.addRestaurant("Noodles", "", "boss");
        File f = new File(app.getCacheDir(), "data.zip");
        // Downloading from version 0 gets the full data, and importing it gives the store the
        // restaurant with no categories yet.
        boss.downloadRestaurantData(r.id, 0, f);
        app.dataStore.importData(f);
        // This category is added on the server after the import, so the local data is one change
        // behind.
        boss.addMenuCategory("热菜", r.id);

        // Creating the service alone, with no command, must start the check. The loop polls up to
        // 100 times at 50 ms, about 5 s, until the category shows up locally.
        Robolectric.buildService(P2PService.class).create();
        for (int i = 0; i < 100 && app.dataStore.getCategories().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("热菜", app.dataStore.getCategories().get(0).caption);
    }
}
