/*
 * Once registered as app-wide lifecycle callbacks, this sets the keep-screen-on flag on an
 * activity's own window at each resume and clears it at each pause, so the flag follows whichever
 * activity is in front.
 */
package com.zallavio.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

/** Keeps the screen on while an activity of the app is in front. */
public final class KeepScreenOnLifecycleController implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The flag lives on each activity's own window, so clearing it here affects only the
        // activity being paused; the next activity to resume sets its own.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
