/*
 * Receives the completion alarm broadcast and passes the key, title, body and target URL it
 * carries to CompletionNotificationBridge408.deliver, which posts the notification and marks the
 * key delivered.
 */
package com.zallavio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CompletionAlarmReceiver408 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; a missing key extra arrives as null, and deliver rejects
        // it.
        if (intent == null || !CompletionNotificationBridge408.ALARM_ACTION.equals(intent.getAction())) return;
        CompletionNotificationBridge408.deliver(
                context,
                intent.getStringExtra("key"),
                intent.getStringExtra("title"),
                intent.getStringExtra("body"),
                intent.getStringExtra("targetUrl")
        );
    }
}
