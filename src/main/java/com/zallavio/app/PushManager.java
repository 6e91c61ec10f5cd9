/*
 * Connects the game page, Firebase and notifications. bootstrap runs for a starting activity: it
 * asks for notification permission if missing, exposes a PushManager to the page and, when
 * Firebase already has an app, fetches a token. The page can instead call configure, which saves
 * its settings, initialises Firebase and then fetches the token. Tokens arrive asynchronously and
 * are kept in the shared preferences that prefs opens. bindKnownToken later hands the stored token
 * and an installation id to the page, and showNotification posts incoming messages through
 * CompletionNotificationBridge408.
 */
package com.zallavio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * Push set-up for the game page: the notification permission, the page's Firebase config
 * (JavaScript interface "CEPush"), the FCM token handed to the page, and push notifications.
 */
public final class PushManager {
    private static final int PERMISSION_REQUEST = 4108;

    /**
     * Held as the application context, so the interface object the WebView keeps holds no
     * reference to the activity.
     */
    private final Context context;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The settings are saved before initialisation is tried, so they stay stored even when it
     * fails. On failure no token is requested and the page gets false; PushTest expects this with
     * an empty sender id.
     */
    @JavascriptInterface
    public boolean configure(String projectId, String applicationId, String apiKey, String senderId) {
        ZallaVioApplication.saveFirebaseConfig(context, projectId, applicationId, apiKey, senderId);
        if (!ZallaVioApplication.initializeFirebase(context)) return false;
        requestToken(context);
        return true;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(ZallaVioApplication.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The permission request does not wait for the user's answer; the page interface and token
     * fetch go ahead either way. An empty FirebaseApp list means no configuration has been applied
     * yet, so the token is left for configure to request.
     */
    static void bootstrap(Activity activity) {
        if (!CompletionNotificationBridge408.notificationAllowed(activity)) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
        }
        WebView webView = WebViewLifecycleController.findWebView(activity);
        if (webView != null) webView.addJavascriptInterface(new PushManager(activity), "CEPush");
        if (!FirebaseApp.getApps(activity).isEmpty()) requestToken(activity);
    }

    /**
     * The application context is captured before the asynchronous callback, so the listener never
     * holds the activity. Only a success listener is added, so a failed fetch leaves the stored
     * token unchanged.
     */
    static void requestToken(Context ctx) {
        Context app = ctx.getApplicationContext();
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> saveToken(app, token));
    }

    /**
     * apply writes to disk in the background, but later reads through prefs in this process see
     * the new value at once.
     */
    static void saveToken(Context ctx, String token) {
        prefs(ctx).edit().putString(ZallaVioApplication.KEY_FCM_TOKEN, token).apply();
    }

    /**
     * Does nothing until a token has been stored and the activity shows a WebView. The
     * installation id is created on first use and then reused, so each start reports the same id.
     * JSONObject.quote turns both values into escaped JavaScript string literals, and the
     * ceandroidpush event tells the page they are set.
     */
    static void bindKnownToken(Activity activity) {
        SharedPreferences sp = prefs(activity);
        String token = sp.getString(ZallaVioApplication.KEY_FCM_TOKEN, "");
        WebView webView = WebViewLifecycleController.findWebView(activity);
        if (token == null || token.isEmpty() || webView == null) return;
        String installationId = sp.getString(ZallaVioApplication.KEY_INSTALLATION_ID, "");
        if (installationId == null || installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            sp.edit().putString(ZallaVioApplication.KEY_INSTALLATION_ID, installationId).apply();
        }
        webView.evaluateJavascript("window.__ceAndroidPush={token:" + JSONObject.quote(token)
                + ",installationId:" + JSONObject.quote(installationId) + ",platform:'android'};"
                + "window.dispatchEvent(new Event('ceandroidpush'));", null);
    }

    /** Each message gets its own notification id, so a new one never replaces an earlier one. */
    static void showNotification(Context ctx, String title, String body, String targetUrl) {
        // nextInt(Integer.MAX_VALUE) draws an id from 0 up to Integer.MAX_VALUE − 1, so ids are
        // never negative.
        CompletionNotificationBridge408.post(ctx, ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE), title, body, targetUrl);
    }
}
