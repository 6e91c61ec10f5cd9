/*
 * Launch helpers shared by the tests, plus a runnable test that prints the loaded URL.
 * launchIntent builds the intent and start resolves it and fully sets up the activity. launch
 * chains two starts, because the activity the intent resolves to is not the game screen itself but
 * starts it.
 */
package com.zallavio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, as Android does it when the launcher icon is tapped (or, with
 * -Dlink=URL, a link): the application comes from the manifest, the package manager names the
 * activity, and the activity that one starts is started in turn. Prints the URL the game loads.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    /**
     * With no link, this returns the package's launcher intent. With a link, it returns a VIEW
     * intent limited to this package, so only the app's own activities can resolve it.
     */
    static Intent launchIntent(String link) {
        Application app = RuntimeEnvironment.getApplication();
        return link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
    }

    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // Resolution goes through the manifest's intent filters. If nothing matches, info is null
        // and the next line throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, leaving the activity in front.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the activity the intent resolves to, then the game screen it opens. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(Intent intent) throws ClassNotFoundException {
        Activity launcher = start(intent).get();
        // The launcher must have started an activity, or this gets null. The unchecked cast
        // assumes that second activity is MainActivity.
        return (ActivityController<MainActivity>) start(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void start() throws ClassNotFoundException {
        // Without a link system property, launchIntent gets null and the icon launch is used.
        MainActivity game = launch(launchIntent(System.getProperty("link"))).get();
        System.out.println(shadowOf(WebViewLifecycleController.findWebView(game)).getLastLoadedUrl());
    }
}
