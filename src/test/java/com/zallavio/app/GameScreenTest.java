/*
 * Robolectric tests of the game screen's WebView, run with the RecordingWebView shadow. They cover
 * settings, the scripts injected at page finish and resume, and which links stay in place and
 * which go to other apps. They also cover intent: links and their fallback, downloads, back
 * navigation, the file chooser, load errors, and behaviour across recreation, pause, resume and
 * destroy. Each test grants notification permission and launches like the launcher. It then takes
 * the WebViewClient from the shadow and calls its callbacks directly.
 */
package com.zallavio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class GameScreenTest {
    private static final String PAGE = "https://app-host.example/app.html#dock";

    private ActivityController<MainActivity> controller;
    private MainActivity game;
    private WebView webView;
    private WebViewClient client;
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = LaunchApp.launch(LaunchApp.launchIntent(null));
        game = controller.get();
        webView = WebViewLifecycleController.findWebView(game);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * A dynamic proxy stands in for WebResourceRequest. isForMainFrame returns the given flag and
     * every other method returns the parsed Uri, so only calls whose return type accepts a Uri,
     * such as getUrl, work.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    /**
     * true from shouldOverrideUrlLoading means the app took the link and the WebView does not load
     * it; false means it loads in place.
     */
    private boolean open(String url) {
        return client.shouldOverrideUrlLoading(webView, request(url, true));
    }

    private Intent started() {
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void webViewIsSetUpAndScriptsRunOnPageFinishAndResume() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The system user agent is kept and the app tag with its version is appended after a
        // space.
        assertTrue(settings.getUserAgentString().endsWith(" ZallaVioAndroid/1.0.9"));
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        List<String> scripts = StartTest.webViewOf(game).scripts;
        // Clearing first leaves only the scripts injected by the calls that follow.
        scripts.clear();
        client.onPageFinished(webView, PAGE);
        // Page finish injects exactly two scripts: the first sets touch-action, the second refers
        // to __ceAndroidMusicRetry.
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).contains("touch-action") && scripts.get(1).contains("__ceAndroidMusicRetry"));
        PushManager.saveToken(game, "token-7");
        // Once a token is saved, one pause and resume cycle adds three scripts to the two from
        // page finish. The fifth and last carries the token as a quoted JSON string.
        controller.pause().resume();
        assertEquals(5, scripts.size());
        assertTrue(scripts.get(4).contains("\"token-7\""));
    }

    @Test
    public void pageLinksLoadInPlaceOnlyForTheOwnHost() {
        // The own host and its subdomains return false, load in place and start nothing. Other
        // https and mailto links start an activity with the same URL as data. file: links and a
        // malformed intent: link are taken but start nothing.
        assertFalse(open(PAGE));
        assertFalse(open("https://news.app-host.example/"));
        assertNull(started());
        for (String url : new String[]{"https://other.test/x", "mailto:crew@other.test"}) {
            assertTrue(open(url));
            assertEquals(url, started().getDataString());
        }
        assertTrue(open("file:///sdcard/x.html"));
        assertTrue(open("intent:#Intent;broken"));
        assertNull(started());
    }

    @Test
    public void intentLinksGoToABrowsableAppElseTheirFallback() {
        String link = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.test%2F;end";
        assertTrue(open(link));
        assertEquals("https://fallback.test/", started().getDataString());
        ComponentName scanner = new ComponentName("com.other.scanner", "com.other.scanner.Scan");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("zxing");
        PackageManager pm = game.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(scanner);
        shadowOf(pm).addIntentFilterForActivity(scanner, filter);
        assertTrue(open(link));
        Intent intent = started();
        assertEquals("zxing://scan/", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void linkOrDownloadWithNoAppShowsAMessage() {
        // A download is handed to an outside activity by its URL; since one resolves, no toast is
        // shown.
        shadowOf(webView).getDownloadListener().onDownloadStart(PAGE + ".zip", "", "", "application/zip", 1);
        assertEquals(PAGE + ".zip", started().getDataString());
        assertEquals(0, ShadowToast.shownToastCount());
        // checkActivities(true) makes startActivity throw when nothing resolves. The link handler
        // must turn that into one toast rather than crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("https://other.test/x"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backGoesBackInThePageElseLeaves() {
        // With page history, back goes back once and the activity stays; without history, back
        // finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        game.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(game.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
    }

    /** The WebView provider's part of FileChooserParams.parseResult, which Robolectric leaves out. */
    private static void provideFileChooserResults() {
        // FileChooserParams.parseResult asks the provider's statics. This fake answers RESULT_OK
        // with data as a one-element array of the intent's data, and any other result as null.
        Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Setting WebViewFactory's cached provider makes every later provider lookup return a
        // proxy whose methods all answer with the fake statics; the field stays set for the rest
        // of the test.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
    }

    @Test
    public void fileChooserAnswersThePageWithThePickOrACancel() {
        provideFileChooserResults();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Accepting returns true and starts a picker for result; RESULT_OK with data reaches the
        // page callback as a one-Uri array.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, chooser()));
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/picked/1");
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        // Opening a chooser while another is waiting answers the older callback with null: answers
        // grows to 2 with a null second entry. The cancel result then answers the newest one with
        // null, making 3.
        chrome.onShowFileChooser(webView, answers::add, chooser());
        chrome.onShowFileChooser(webView, answers::add, chooser());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        shadowOf(game).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
        // With no activity able to pick files, the chooser returns false and shows one toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(webView, answers::add, chooser()));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void onlyAFailedPageLoadShowsAMessage() {
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // The same host-lookup error is ignored for a subresource and shown as a toast only for
        // the main frame.
        client.onReceivedError(webView, request(PAGE + "/logo.png", false), error);
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(webView, request(PAGE, true), error);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void stateSurvivesRecreationAndTheWebViewFollowsTheScreen() {
        // History pushed before recreate must come back through saved state: the restored WebView
        // reports the URL while its load count is 0.
        shadowOf(webView).pushEntryToHistory(PAGE);
        controller.recreate();
        game = controller.get();
        WebView restored = WebViewLifecycleController.findWebView(game);
        assertEquals(PAGE, restored.getUrl());
        assertEquals(0, StartTest.webViewOf(game).loads);
        // The WebView's onPause, onResume and destroy follow the activity's. A chooser still open
        // at destroy is answered with null, which leaves answers at one null entry.
        controller.pause();
        assertTrue(shadowOf(restored).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(restored).wasOnResumeCalled());
        shadowOf(restored).getWebChromeClient().onShowFileChooser(restored, answers::add, chooser());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(restored).wasDestroyCalled());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
