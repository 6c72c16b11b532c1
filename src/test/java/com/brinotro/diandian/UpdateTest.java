/*
 * Drives the app-update flow end to end. A version published on StubServer makes LoginActivity
 * start AppUpdateActivity, and its dialog either records the skipped version or starts
 * AppUpdateService, which downloads the package and opens the system installer. publishApp's third
 * argument picks the prompt: false gives the recommend_update action and true gives must_update.
 * The menu-app install screen reuses the same download action with a different app_type. Results
 * are read from Robolectric's record of started activities and services.
 */
package com.brinotro.diandian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brinotro.stub.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Payload published as the package; the mandatory test compares the downloaded file with these
     * exact bytes.
     */
    private final byte[] apk = "new app package".getBytes();

    @Before
    public void setUp() throws Exception {
        Accounts.owner();
    }

    /**
     * Starts the login screen and waits until it launches AppUpdateActivity, returning that launch
     * intent so its action and extras can be checked and replayed into the real activity.
     */
    private static Intent promptAtStart() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return Accounts.waitFor(login, AppUpdateActivity.class);
    }

    @Test
    public void recommendedUpdateCanBeSkippedForAWeek() throws Exception {
        // App type 0 at version 2, not mandatory; the prompt carries the version as the string
        // "2".
        StubServer.publishApp(0, 2, false, apk);
        Intent prompt = promptAtStart();
        assertEquals("recommend_update", prompt.getAction());
        assertEquals("2", prompt.getStringExtra("param_new_version"));
        Robolectric.buildActivity(AppUpdateActivity.class, prompt).setup();
        // The negative button is the skip choice, and it stores the offered version under
        // ignore_appversion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Accounts.idle();
        assertEquals("2", Accounts.app().dataStore.getDevicePref("ignore_appversion"));
        // A second login screen must not prompt again for version 2. The sleep and idle give its
        // update check time to finish, and the loop drains every started activity so that none of
        // them may be AppUpdateActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Thread.sleep(3000);
        Accounts.idle();
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; )
            assertNotEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mandatoryUpdateDownloadsAndOpensTheInstaller() throws Exception {
        StubServer.publishApp(0, 3, true, apk);
        Intent prompt = promptAtStart();
        assertEquals("must_update", prompt.getAction());
        Robolectric.buildActivity(AppUpdateActivity.class, prompt).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting starts the download service with app_type 0, the same type the version was
        // published under.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Accounts.idle();
        Intent download = shadowOf(Accounts.app()).getNextStartedService();
        assertEquals("action_download_app", download.getAction());
        assertEquals(0, download.getIntExtra("app_type", -1));

        // Running the service by hand with the captured intent performs the download. The loop
        // then polls up to 100 times at 100 ms, about 10 s, for the installer launch; a null
        // intent after that fails on the next line.
        Robolectric.buildService(AppUpdateService.class, download).create().startCommand(0, 1);
        Intent install = null;
        for (int i = 0; i < 100 && (install = shadowOf(Accounts.app()).getNextStartedActivity()) == null; i++)
            Thread.sleep(100);
        // The installer intent is implicit, with no component, and carries the package MIME type
        // with a content URI, so the file in getFilesDir() is handed over through a content
        // provider, not a file path.
        assertNull(install.getComponent());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertArrayEquals(apk, Files.readAllBytes(new File(Accounts.app().getFilesDir(), "app.apk").toPath()));
        // a restart of the sticky service brings no intent
        Robolectric.buildService(AppUpdateService.class).create().get().onStartCommand(null, 0, 2);
    }

    @Test
    public void menuInstallDownloadsTheMenuApp() {
        // Button button1 starts the same download action, with app_type 1 marking the menu app
        // instead of this one.
        MenuInstall install = Robolectric.buildActivity(MenuInstall.class).setup().get();
        install.findViewById(R.id.button1).performClick();
        Intent download = shadowOf(Accounts.app()).getNextStartedService();
        assertEquals("action_download_app", download.getAction());
        assertEquals(1, download.getIntExtra("app_type", -1));
    }
}
