/*
 * Robolectric tests of how the app starts. They check the URL the game loads for an icon launch or
 * an incoming link, whether a new link reloads the running game, and that the cache is cleared
 * once. They also check that the keep-screen-on flag and the JavaScript timers follow pause and
 * resume. All checks read the RecordingWebView shadow behind the game's WebView.
 */
package com.zallavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    private static final String HARBOR = "https://app-host.example/app.html#harbor";
    private static final String HOME = "https://app-host.example/app-runtime-349.html?ceapp=349";

    @Before
    public void resetCacheClears() {
        // cacheClears is static, so without this reset the clears from earlier tests would be
        // counted here.
        RecordingWebView.cacheClears = 0;
    }

    static RecordingWebView webViewOf(Activity activity) {
        return Shadow.extract(WebViewLifecycleController.findWebView(activity));
    }

    private static String loadedAfter(Intent intent) throws Exception {
        return webViewOf(LaunchApp.launch(intent).get()).getLastLoadedUrl();
    }

    @Test
    public void iconOpensRuntimeUrlAndCacheIsClearedOncePerEpoch() throws Exception {
        // An icon launch loads the app page with ceapp=410. A second icon launch finishes its
        // launcher again, and across both launches the cache is cleared only once.
        assertEquals("https://app-host.example/app.html?ceapp=410", loadedAfter(LaunchApp.launchIntent(null)));
        assertTrue(LaunchApp.start(LaunchApp.launchIntent(null)).get().isFinishing());
        assertEquals(1, RecordingWebView.cacheClears);
    }

    @Test
    public void linksOfTheHostOpenTheirPageOthersTheHome() throws Exception {
        // A link on the host or a subdomain opens as given. A plain http link, or a host that only
        // begins with the app host's name, gets HOME instead. Those two are sent straight to
        // Launcher335Activity rather than resolved through filters.
        assertEquals(HARBOR, loadedAfter(LaunchApp.launchIntent(HARBOR)));
        assertEquals("https://dock.app-host.example/x", loadedAfter(LaunchApp.launchIntent("https://dock.app-host.example/x")));
        for (String other : new String[]{"http://app-host.example/app.html", "https://app-host.example.other.test/"}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(other)).setClass(RuntimeEnvironment.getApplication(), Launcher335Activity.class);
            assertEquals(HOME, loadedAfter(link));
        }
    }

    @Test
    public void newLinkLoadsUnlessAlreadyShown() throws Exception {
        ActivityController<MainActivity> game = LaunchApp.launch(LaunchApp.launchIntent(HARBOR));
        RecordingWebView webView = webViewOf(game.get());
        // A new intent for the URL already shown does not reload (loads stays 1); a different URL
        // loads and becomes the last loaded one.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HARBOR)));
        assertEquals(1, webView.loads);
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/app.html#dock")));
        assertEquals(2, webView.loads);
        assertEquals("https://app-host.example/app.html#dock", webView.getLastLoadedUrl());
    }

    @Test
    public void screenStaysOnAndTimersRunOnlyWhileGameIsInFront() throws Exception {
        ActivityController<MainActivity> game = LaunchApp.launch(LaunchApp.launchIntent(null));
        RecordingWebView webView = webViewOf(game.get());
        // While the game is resumed the screen stays on and timers run. Pause clears the flag and
        // pauses the timers, and resume restores both.
        assertTrue(keepsScreenOn(game.get()));
        assertEquals(Boolean.FALSE, webView.timersPaused);
        game.pause();
        assertFalse(keepsScreenOn(game.get()));
        assertEquals(Boolean.TRUE, webView.timersPaused);
        game.resume();
        assertTrue(keepsScreenOn(game.get()));
        assertEquals(Boolean.FALSE, webView.timersPaused);
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
