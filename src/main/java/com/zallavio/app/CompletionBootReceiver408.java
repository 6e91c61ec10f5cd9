/*
 * Listens for device boot and for this app's own upgrade, and has CompletionNotificationBridge408
 * re-arm every stored scheduled completion, since AlarmManager alarms do not survive a reboot.
 */
package com.zallavio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Restores future AlarmManager completions after BOOT_COMPLETED or app upgrade. */
public final class CompletionBootReceiver408 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        CompletionNotificationBridge408.rescheduleAll(context);
    }
}
