package com.brinotro.diandian.ui.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brinotro.diandian.Accounts;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.api.ApiClient;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.ui.ImageCropActivity;
import com.brinotro.stub.StubServer;
import com.brinotro.util.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * An owner "boss" with the restaurant 面馆 on the replacement server (unpaid, as the server makes
 * it), optionally with table A1; this device signed in as the owner through LoginTask.
 */
final class AdminWorld {
    final ApiClient owner = new ApiClient();
    final Restaurant restaurant;
    final LocalCacheStore store;

    AdminWorld(boolean withTable) throws Exception {
        StubServer.start();
        StubServer.reset();
        // Tasks run at execute(); their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store = ((MyApp) RuntimeEnvironment.getApplication()).dataStore;
        register("boss");
        owner.login("boss", pwd("boss"));
        restaurant = owner.addRestaurant("面馆", "", "boss");
        if (withTable) {
            owner.addDinningTable(restaurant.id, "A1", 4, null, new StringBuilder());
        }
        login();
    }

    /** Registers an owner account on the server (through the captcha it asks for). */
    void register(String user) throws Exception {
        owner.getRequest("https://api.restaurant.example/validateCode", new ArrayList<NameValuePair>())
                .getEntity().consumeContent();
        Employee e = new Employee();
        e.name = user;
        e.cellPhone = "13800000000";
        assertEquals(200, owner.registerUser(e, pwd(user), StubServer.lastCaptcha()));
    }

    static String pwd(String user) {
        return Md5Utils.md5(user + "secret");
    }

    /** Signs this device in as the owner again, which also brings the local data up to date. */
    void login() {
        login("boss");
    }

    void login(String user) {
        Accounts.login(user);
    }

    static void idle() {
        Accounts.idle();
    }

    /** Presses a button of the dialog shown last, then lets the tasks it starts finish. */
    static void press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    static void pressOk() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Answers the gallery pick the screen started, then the crop screen it opens, with a small JPEG. */
    static void pickAndCrop(Activity a) throws Exception {
        Intent pickImage = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pickImage.getAction());
        shadowOf(a).receiveResult(pickImage, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        File image = File.createTempFile("crop", ".jpg", a.getCacheDir());
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(20, 20, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output_file", image));
    }

    /** Picks an entry of the item list of the dialog shown last. */
    static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }
}
