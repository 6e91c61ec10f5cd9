/*
 * Registered through @Config as the shadow of every WebView a test creates. loadUrl,
 * evaluateJavascript and clearCache count or record the call and then call ShadowWebView, so its
 * own tracking, such as the last loaded URL, still works. The timer methods replace the shadow's
 * behaviour and only store the latest state.
 */
package com.zallavio.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, also recording what it keeps no record of: loads, scripts, timers, cache clears. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static so that clears from any WebView in the test are counted; StartTest resets it before
     * each test.
     */
    static int cacheClears;
    int loads;
    /**
     * null until a timer method runs; afterwards it holds the state left by the latest pause or
     * resume call.
     */
    Boolean timersPaused;
    final List<String> scripts = new ArrayList<>();

    @Override
    @Implementation
    protected void loadUrl(String url) {
        loads++;
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Override
    @Implementation
    protected void clearCache(boolean includeDiskFiles) {
        cacheClears++;
        super.clearCache(includeDiskFiles);
    }

    @Implementation
    protected void pauseTimers() { timersPaused = true; }

    @Implementation
    protected void resumeTimers() { timersPaused = false; }
}
