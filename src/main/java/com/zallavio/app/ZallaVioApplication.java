/*
 * Application class that registers two activity lifecycle callbacks and sets up Firebase from
 * values kept in SharedPreferences. saveFirebaseConfig writes the four values and
 * initializeFirebase reads them back, so initialization can succeed only after a configuration has
 * been saved. onCreate tries once at process start and returns quietly when nothing is stored.
 */
package com.zallavio.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public final class ZallaVioApplication extends Application {
    static final String PREFS = "cruise_empire_push";
    static final String KEY_PROJECT_ID = "firebase_project_id";
    static final String KEY_APP_ID = "firebase_application_id";
    static final String KEY_API_KEY = "firebase_api_key";
    static final String KEY_SENDER_ID = "firebase_sender_id";
    static final String KEY_FCM_TOKEN = "fcm_token";
    static final String KEY_INSTALLATION_ID = "installation_id";

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new WebViewLifecycleController());
        registerActivityLifecycleCallbacks(new KeepScreenOnLifecycleController());
        initializeFirebase(this);
    }

    /**
     * Synchronized so two concurrent callers cannot both pass the empty-apps check and initialize
     * the default app twice. Returns true when an app already exists, and false when any of the
     * four values is missing or empty or initializeApp throws.
     */
    static synchronized boolean initializeFirebase(Context context) {
        if (!FirebaseApp.getApps(context).isEmpty()) return true;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String projectId = prefs.getString(KEY_PROJECT_ID, "");
        String applicationId = prefs.getString(KEY_APP_ID, "");
        String apiKey = prefs.getString(KEY_API_KEY, "");
        String senderId = prefs.getString(KEY_SENDER_ID, "");
        if (projectId == null || projectId.isEmpty() || applicationId == null || applicationId.isEmpty()
                || apiKey == null || apiKey.isEmpty() || senderId == null || senderId.isEmpty()) {
            return false;
        }
        try {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setProjectId(projectId)
                    .setApplicationId(applicationId)
                    .setApiKey(apiKey)
                    .setGcmSenderId(senderId)
                    .build();
            FirebaseApp.initializeApp(context, options);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Stores the values without validation; an empty string is written as it is and makes
     * initializeFirebase return false. Saving does not reinitialize an app that is already
     * running.
     */
    static void saveFirebaseConfig(Context context, String projectId, String applicationId, String apiKey, String senderId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PROJECT_ID, projectId)
                .putString(KEY_APP_ID, applicationId)
                .putString(KEY_API_KEY, apiKey)
                .putString(KEY_SENDER_ID, senderId)
                .apply();
    }
}
