/*
 * Drives the app from its sign-in screen through up to five screens and prints each screen's
 * visible views to standard output. run starts StubServer before building any activity. The loop
 * then uses print to walk the decor view tree. Robolectric's shadow records the next started
 * intent, and that intent is built into the following screen. A missing intent, or one without a
 * component, ends the walk.
 */
package com.brinotro.diandian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as the README says: the replacement server, then the launcher activity hosted by
 * Robolectric, following the screens it opens, and prints what each screen shows.
 * Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        StubServer.start();
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The i < 5 cap stops two screens that open each other from looping forever.
        for (int i = 0; screen != null && i < 5; i++) {
            System.out.println("== " + screen.getClass().getSimpleName() + " ==");
            print(screen.getWindow().getDecorView(), "");
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The class comes from the component name, and the intent itself is passed on, so the
            // next screen sees the extras it was started with.
            screen = next == null || next.getComponent() == null ? null
                    : (Activity) Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = view.getClass().getSimpleName();
        // Only ids whose top byte is 0x7f, the app's own resource package, are named by their
        // entry name. Framework and generated ids are left unnamed.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f)
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            line += ": " + ((TextView) view).getText()
                    + (((TextView) view).getHint() != null ? " [" + ((TextView) view).getHint() + "]" : "");
        // Bare containers with neither an id name nor text are not printed, but their children are
        // still visited below with a deeper indent.
        if (line.indexOf('#') > 0 || line.indexOf(':') > 0)
            System.out.println(indent + line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
