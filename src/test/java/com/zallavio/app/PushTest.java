/*
 * Robolectric tests of push messaging. Firebase settings arrive from the page through CEPush and
 * are applied again when the application starts. The tests also check the permission request at
 * launch, tokens handed to the page with a stable installation id, and incoming messages turned
 * into notifications. FirebaseApp instances outlive a single test, so they are cleared after each
 * one and the next test starts unconfigured.
 */
package com.zallavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String TARGET = "https://app-host.example/app.html#harbor";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    private static WebView startGame() throws Exception {
        return WebViewLifecycleController.findWebView(LaunchApp.launch(LaunchApp.launchIntent(null)).get());
    }

    @Test
    public void pageConfigInitialisesFirebaseNowAndAtEveryLaterStart() throws Exception {
        PushManager push = (PushManager) shadowOf(startGame()).getJavascriptInterface("CEPush");
        // An empty sender id makes configure return false and leaves no FirebaseApp. With a sender
        // id, Firebase is initialised with it.
        assertFalse(push.configure("cruise-1", "1:42:android:ab", "key-1", ""));
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        assertTrue(push.configure("cruise-1", "1:42:android:ab", "key-1", "42"));
        assertEquals("42", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        // After the instances are cleared, rerunning the application's onCreate must rebuild
        // Firebase from the saved settings alone.
        FirebaseApp.clearInstancesForTest();
        app.onCreate();
        assertEquals("cruise-1", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test
    public void startAsksForNotificationsOnlyWhenNotGranted() throws Exception {
        MainActivity game = LaunchApp.launch(LaunchApp.launchIntent(null)).get();
        // Without a grant, launch requests POST_NOTIFICATIONS; once it is granted, a fresh launch
        // requests nothing.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(LaunchApp.launch(LaunchApp.launchIntent(null)).get()).getLastRequestedPermission());
    }

    private static String pushedInstallationId(WebView webView, String token) {
        // Page finish must hand the stored token to the page as the last evaluated script. The
        // regex checks its exact shape and captures the installation id.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, TARGET);
        Matcher m = Pattern.compile("token:\"" + token + "\",installationId:\"([^\"]+)\",platform:'android'")
                .matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void newTokenIsStoredAndHandedToThePageWithAStableInstallationId() throws Exception {
        // onNewToken on the messaging service stores the token. Two separate launches must then
        // report the same installation id, because the first one is kept in shared preferences.
        Robolectric.setupService(ZallaVioMessagingService.class).onNewToken("fcm-token-1");
        String installationId = pushedInstallationId(startGame(), "fcm-token-1");
        assertEquals(installationId, pushedInstallationId(startGame(), "fcm-token-1"));
    }

    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Reads the arguments as key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessagesBecomeNotificationsThatOpenTheirPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ZallaVioMessagingService service = Robolectric.setupService(ZallaVioMessagingService.class);
        // Three message shapes are sent: data fields with title, body and url, a notification
        // payload under gcm.n keys, and a body without a title. The last one gets a fixed default
        // title.
        service.onMessageReceived(message("title", "Hafen", "body", "Schiff da", "url", TARGET));
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Werft", "gcm.n.body", "Ausbau fertig"));
        service.onMessageReceived(message("body", "Ohne Titel"));
        // Keyed by title because the posting order is not asserted; three distinct titles prove
        // three separate notifications.
        Map<String, Notification> byTitle = new HashMap<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        }
        assertEquals(3, byTitle.size());
        assertEquals("Schiff da", byTitle.get("Hafen").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ausbau fertig", byTitle.get("Werft").extras.getString(Notification.EXTRA_TEXT));
        assertTrue(byTitle.containsKey("Cruise Empire"));
        // A tap opens MainActivity with the message's url as data.
        Intent tap = shadowOf(byTitle.get("Hafen").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(TARGET, tap.getDataString());
        // Push notifications must not raise the bridge's delivered count, which a fresh bridge on
        // the application context reads back as 0.
        assertEquals(0, new JSONObject(new CompletionNotificationBridge408(app).status()).getInt("delivered"));
    }
}
