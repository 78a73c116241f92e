/*
 * Boots the app in Robolectric from a plain main method and exercises only the launcher screen.
 * main runs the single start method through JUnitCore, so the Robolectric runner sets up the
 * Android environment first. start then binds the billing service, builds the launcher activity,
 * prints its title and preference list, and writes a PNG of its window.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListAdapter;

import billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, doing only the host's part: binds the store's
 * billing stand-in, opens the launcher activity that the manifest names, prints its title and
 * preference items, and saves a screenshot to target/start.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling start directly is what makes the runner
        // create the application and shadows first.
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the method passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bound before the activity is built, so the store is already in place when the activity
        // starts.
        new StoreBillingService().bind(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible, which
        // gives the decor view the size used below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        System.out.println(activity.getTitle());
        // The launcher activity must be a PreferenceActivity, or this cast fails.
        ListAdapter items = ((PreferenceActivity) activity).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Preference item = (Preference) items.getItem(i);
            // Categories print flush left, and other items print indented by two spaces.
            System.out.println((item instanceof PreferenceCategory ? "" : "  ") + item.getTitle());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Creates target if it is absent; the result of mkdirs is not checked.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
