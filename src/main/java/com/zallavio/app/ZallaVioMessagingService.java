/*
 * Handles Firebase Cloud Messaging callbacks, storing refreshed tokens and showing each incoming
 * message through PushManager.
 */
package com.zallavio.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class ZallaVioMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushManager.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Data fields take precedence; the notification block's title and body are used only when
        // the data value is missing or empty, and a null notification block is skipped.
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        String targetUrl = data.get("url");
        if ((title == null || title.isEmpty()) && message.getNotification() != null) {
            title = message.getNotification().getTitle();
        }
        if ((body == null || body.isEmpty()) && message.getNotification() != null) {
            body = message.getNotification().getBody();
        }
        // The title falls back to a fixed app name and the body to an empty string, while url is
        // passed on unchanged and may be null.
        PushManager.showNotification(this,
                title == null || title.isEmpty() ? "Cruise Empire" : title,
                body == null ? "" : body,
                targetUrl);
    }
}
