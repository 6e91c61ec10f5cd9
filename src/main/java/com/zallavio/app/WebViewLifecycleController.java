/*
 * Pauses and resumes WebView JavaScript timers from app-wide activity callbacks. Which activities
 * count depends only on whether the content view is a WebView. findWebView is also the lookup that
 * PushManager and the tests use to reach the game's WebView.
 */
package com.zallavio.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The app-wide half of the WebView lifecycle: the JavaScript timers of all WebViews are paused
 * while a WebView screen is in the background and resumed when it comes back. Activities without
 * a WebView (the launcher) are left alone.
 */
public final class WebViewLifecycleController implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
        WebView webView = findWebView(activity);
        if (webView != null) webView.resumeTimers();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        WebView webView = findWebView(activity);
        if (webView != null) webView.pauseTimers();
    }

    /** The WebView that the activity shows as its content view, or null. */
    static WebView findWebView(Activity activity) {
        // Only the first child of the content frame is checked. A WebView wrapped in a layout or
        // placed after another view gives null. So does an activity before setContentView, whose
        // frame has no children yet.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
        return view instanceof WebView ? (WebView) view : null;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
