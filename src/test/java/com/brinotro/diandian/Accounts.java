package com.brinotro.diandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.task.LoginTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.stub.StubServer;
import com.brinotro.util.Md5Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A fresh replacement server with the owner "boss" (password "secret", phone not validated), tasks
 * run at execute(), and the guide already seen on this device.
 */
public final class Accounts {

    static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    /** Returns a client signed in as boss. */
    static ApiClient owner() throws Exception {
        StubServer.start();
        StubServer.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app().dataStore.savePref("first_run", "false");
        ApiClient api = new ApiClient();
        api.getRequest("https://api.restaurant.example/validateCode", new ArrayList<NameValuePair>())
                .getEntity().consumeContent();
        Employee boss = new Employee();
        boss.name = "boss";
        boss.cellPhone = "13800000000";
        assertEquals(200, api.registerUser(boss, Md5Utils.md5("boss" + "secret"), StubServer.lastCaptcha()));
        api.login("boss", Md5Utils.md5("boss" + "secret"));
        return api;
    }

    /** Adds a staff member of the owner's restaurant (category 1 waiter, 2 kitchen, 3 cashier). */
    static void staff(ApiClient owner, String restaurantId, String name, int category) throws Exception {
        Employee e = new Employee();
        e.name = name;
        e.realName = name;
        e.setRole(category);
        e.restaurantId = restaurantId;
        assertEquals(200, owner.addUser(e, Md5Utils.md5(name + "secret")));
    }

    /** Signs this device in through LoginTask, as the login screen does. */
    public static void login(String user) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Exception[] error = new Exception[1];
        new LoginTask(host, new TaskCallback(host) {
            @Override
            protected void handleResult(int taskType, Object value) {
            }

            @Override
            public void handleError(int taskType, Exception e) {
                error[0] = e;
            }
        }).login(user, Md5Utils.md5(user + "secret"), "false");
        idle();
        assertNull(error[0]);
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start of screen cls from activity, skipping other screens; waits up to 30 s. */
    static Intent waitFor(Activity activity, Class<?> cls) {
        for (int i = 0; i < 300; i++) {
            idle();
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (cls.getName().equals(next.getComponent().getClassName()))
                    return next;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /** The next screen started from activity, skipping update prompts; waits up to 30 s. */
    static Intent next(Activity activity) {
        for (int i = 0; i < 300; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && AppUpdateActivity.class.getName().equals(next.getComponent().getClassName()))
                next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
