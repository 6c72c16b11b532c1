package com.brinotro.diandian.ui.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.task.LoginTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.stub.StubServer;
import com.brinotro.util.Md5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * A restaurant on the replacement server with tables A1 and A2, category 热菜 with 宫保鸡丁 (20/份)
 * and 米饭 (2/碗), a waiter amy and a cashier cara; this device signed in through LoginTask.
 */
final class WaiterWorld {
    final ApiClient owner = new ApiClient();
    final Restaurant restaurant;
    final LocalCacheStore store;

    /** userType 1 signs in the waiter, 3 the cashier. */
    WaiterWorld(int userType) throws Exception {
        StubServer.start();
        StubServer.reset();
        // Tasks run at execute(); their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store = ((MyApp) RuntimeEnvironment.getApplication()).dataStore;
        // the menu index is kept per process; this test's store builds a new one
        MenuCache.instance = null;
        // the host's speech engine has a Chinese voice
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);

        List<NameValuePair> size = new ArrayList<NameValuePair>();
        size.add(new BasicNameValuePair("Width", "180"));
        size.add(new BasicNameValuePair("Height", "60"));
        owner.getRequest("https://api.restaurant.example/validateCode", size).getEntity().consumeContent();
        Employee boss = new Employee();
        boss.name = "boss";
        boss.cellPhone = "13800000000";
        assertEquals(200, owner.registerUser(boss, pwd("boss"), StubServer.lastCaptcha()));
        owner.login("boss", pwd("boss"));
        restaurant = owner.addRestaurant("面馆", "", "boss");
        assertEquals(200, owner.addUser(staff("amy", 1), pwd("amy")));
        assertEquals(200, owner.addUser(staff("cara", 3), pwd("cara")));
        owner.addDinningTable(restaurant.id, "A1", 4, "qr-a1", new StringBuilder());
        owner.addDinningTable(restaurant.id, "A2", 4, "qr-a2", new StringBuilder());
        assertEquals(200, owner.addMenuCategory("热菜", restaurant.id));
        // The owner signs in here first, so the category's id can be read from the local data.
        login("boss");
        Category hot = store.getCategories().get(0);
        owner.addMenu(hot.id, "宫保鸡丁", null, 20.0, null, null, null, Dish.toInfoJson("份", false, false));
        owner.addMenu(hot.id, "米饭", null, 2.0, null, null, null, Dish.toInfoJson("碗", false, false));
        // staff sign in on a fresh device
        store.clearAllData();
        login(userType == 3 ? "cara" : "amy");
    }

    static String pwd(String user) {
        return Md5Utils.md5(user + "secret");
    }

    private Employee staff(String name, int role) {
        Employee e = new Employee();
        e.name = name;
        e.realName = name;
        e.setRole(role);
        e.restaurantId = restaurant.id;
        return e;
    }

    /**
     * The screens and services the test built. Left alive they keep their push connections, sync timers and
     * threads going through the later tests of this JVM; closeAll() ends them through their own onDestroy.
     */
    private static final List<ComponentController<?, ?>> opened = new ArrayList<ComponentController<?, ?>>();

    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        return open(type, null);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c;
    }

    static <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<T> c = Robolectric.buildService(type);
        opened.add(c);
        return c;
    }

    static void closeAll() {
        for (ComponentController<?, ?> c : opened) {
            if (c instanceof ActivityController)
                ((ActivityController<?>) c).close();
            else
                c.destroy();
        }
        opened.clear();
        idle();
    }

    /** Waits until the home screen's push client is connected; a push sent before that never reaches it. */
    static void waitForPush(Activity home) throws Exception {
        final Object push = ReflectionHelpers.getField(home, "pushClient");
        assertTrue(waitFor(() -> ReflectionHelpers.<Boolean>getField(push, "connected")));
    }

    void login(String user) {
        Activity host = open(Activity.class).setup().get();
        final Object[] error = new Object[1];
        new LoginTask(host, new TaskCallback(host) {
            @Override
            public void handleResult(int taskType, Object value) {
            }

            @Override
            public void handleError(int taskType, Exception e) {
                error[0] = e;
            }
        }).login(user, pwd(user), "token");
        idle();
        assertEquals(null, error[0]);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (10 s at most); for work of other threads. */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.call())
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** A network printer record (Misc type 0) at a local socket; the user signs in again to get it. */
    java.net.ServerSocket printer(String user) throws Exception {
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(10000);
        owner.addMisc("p1", "{\"name\":\"前台\",\"ip\":\"127.0.0.1\",\"port\":" + socket.getLocalPort() + "}", 0,
                restaurant.id, null);
        login(user);
        return socket;
    }

    String menuId(String caption) {
        for (Dish m : store.getAllMenus()) {
            if (m.caption.equals(caption))
                return m.id;
        }
        return null;
    }
}
