/*
 * Schedules, delivers and tracks one-shot completion notifications named by a string key from page
 * script. A private SharedPreferences file holds, per key, a "scheduled:" JSON entry with
 * everything needed to re-arm the alarm and a "delivered:" flag that lets each key fire at most
 * once. scheduleInternal writes the JSON entry, then either delivers at once or arms a wakeup
 * alarm. The alarm receiver and notifyNow both end in deliver, which posts through post and moves
 * the key from scheduled to delivered. rescheduleAll replays the scheduled entries after boot.
 */
package com.zallavio.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.util.Map;

import org.json.JSONObject;

/**
 * Native alarm-based completion scheduler.
 *
 * Uses a dedicated high-priority channel, an idle-allowed wakeup alarm
 * and a persisted scheduled/delivered ledger. The receiver posts directly
 * without depending on FCM or WebView callbacks.
 */
public final class CompletionNotificationBridge408 {
    /**
     * On Android O and later post attaches every notification to this channel id, and the channel
     * is created under this same id.
     */
    static final String CHANNEL_ID = "cruise_empire_completion";
    /**
     * Must match the action that CompletionAlarmReceiver408 checks, because it drops any other
     * broadcast.
     */
    static final String ALARM_ACTION = "com.zallavio.app.CE408_COMPLETION";
    static final String PREFS = "ce_completion_408";
    /**
     * Ledger key prefixes: the full preference name is a prefix followed by the caller's key.
     */
    private static final String DELIVERED = "delivered:";
    private static final String SCHEDULED = "scheduled:";

    private final Context context;

    public CompletionNotificationBridge408(Context context) {
        // Keeps the application context, so the bridge never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Callable from page script; returns false for a blank key or a non-positive time, and true
     * once the key is delivered, was delivered earlier, or is armed.
     */
    @JavascriptInterface
    public boolean schedule(String key, long epochMs, String title, String body, String targetUrl) {
        return scheduleInternal(context, key, epochMs, title, body, targetUrl);
    }

    /**
     * Disarms the alarm and drops the scheduled entry; an existing delivered flag is left in
     * place, so the key still cannot fire again.
     */
    @JavascriptInterface
    public void cancel(String key) { cancelInternal(context, key, true); }

    /**
     * Posts immediately unless the key was delivered earlier; false means a blank key, no
     * notification permission or no NotificationManager.
     */
    @JavascriptInterface
    public boolean notifyNow(String key, String title, String body, String targetUrl) {
        return deliver(context, key, title, body, targetUrl);
    }

    @JavascriptInterface
    public String status() {
        // Every scheduled entry counts as pending and every delivered flag set to true counts as
        // delivered; any failure returns a fixed error JSON instead of throwing into script.
        try {
            SharedPreferences sp = prefs(context);
            int pending = 0;
            int delivered = 0;
            for (String k : sp.getAll().keySet()) {
                if (k.startsWith(SCHEDULED)) pending++;
                else if (k.startsWith(DELIVERED) && sp.getBoolean(k, false)) delivered++;
            }
            JSONObject out = new JSONObject();
            out.put("version", 408);
            out.put("permission", notificationAllowed(context));
            out.put("pending", pending);
            out.put("delivered", delivered);
            out.put("channel", CHANNEL_ID);
            return out.toString();
        } catch (Throwable ignored) { return "{\"version\":408,\"error\":\"status\"}"; }
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static int requestCode(String key) {
        // Masking the sign bit keeps the code non-negative: a hashCode of -5 becomes 2147483643,
        // and a null key uses 408. The same number serves as the notification id and as both
        // PendingIntent request codes, so a second post for one key replaces the first.
        return (key != null ? key.hashCode() : 408) & 0x7fffffff;
    }

    static boolean notificationAllowed(Context ctx) {
        // Below Android 13 there is no runtime notification permission, so posting is always
        // allowed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    static PendingIntent alarmIntent(Context ctx, String key, String title, String body, String target) {
        // The extras carry everything the receiver needs to post, because the receiver reads only
        // these extras when the alarm fires.
        Intent i = new Intent(ctx, CompletionAlarmReceiver408.class)
                .setAction(ALARM_ACTION)
                .putExtra("key", key)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("targetUrl", target);
        // PendingIntents match on action, component and request code but not extras.
        // FLAG_UPDATE_CURRENT therefore refreshes the extras of a key's existing alarm, and
        // cancelInternal can rebuild the intent with empty strings to cancel it.
        return PendingIntent.getBroadcast(ctx, requestCode(key), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean scheduleInternal(Context ctx, String key, long epochMs, String title, String body, String target) {
        // A blank key or a non-positive time is rejected before anything is stored.
        if (key == null || key.trim().isEmpty() || epochMs <= 0) return false;
        SharedPreferences sp = prefs(ctx);
        // A key delivered earlier is reported as success and is not re-armed, so repeated script
        // calls and rescheduleAll cannot fire it twice.
        if (sp.getBoolean(DELIVERED + key, false)) return true;
        try {
            // The stored copy substitutes defaults for null text so rescheduleAll can rebuild the
            // call; if building it fails, scheduling continues without a ledger entry.
            JSONObject so = new JSONObject();
            so.put("key", key);
            so.put("whenMs", epochMs);
            so.put("title", title == null ? "Cruise Empire" : title);
            so.put("body", body == null ? "" : body);
            so.put("targetUrl", target == null ? "https://app-host.example/app.html#simple-home" : target);
            sp.edit().putString(SCHEDULED + key, so.toString()).apply();
        } catch (Throwable ignored) {}
        // Times less than 750 ms ahead, or already past, are delivered now: with the clock at
        // 10,000 ms, 10,500 posts at once while 11,000 arms an alarm. rescheduleAll passes stored
        // times back through here, so entries that came due while the device was off are posted
        // immediately.
        if (epochMs <= System.currentTimeMillis() + 750) return deliver(ctx, key, title, body, target);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;
        PendingIntent pi = alarmIntent(ctx, key, title, body, target);
        // Wakes the device and may fire in Doze; arming the same key again replaces the earlier
        // alarm because the PendingIntent matches.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMs, pi);
        return true;
    }

    /**
     * With forget false only the alarm is disarmed and the ledger stays untouched; deliver uses
     * this after it has removed the scheduled entry itself.
     */
    static void cancelInternal(Context ctx, String key, boolean forget) {
        if (key == null || key.isEmpty()) return;
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(alarmIntent(ctx, key, "", "", ""));
        } catch (Throwable ignored) {}
        if (forget) prefs(ctx).edit().remove(SCHEDULED + key).apply();
    }

    static boolean deliver(Context ctx, String key, String title, String body, String target) {
        if (key == null || key.trim().isEmpty()) return false;
        SharedPreferences sp = prefs(ctx);
        // An already delivered key still clears any leftover alarm and scheduled entry and returns
        // true, so a late or duplicate alarm posts nothing.
        if (sp.getBoolean(DELIVERED + key, false)) { cancelInternal(ctx, key, true); return true; }
        // If posting fails the scheduled entry stays, so a later rescheduleAll tries the key
        // again.
        if (!post(ctx, requestCode(key), title, body, target)) return false;
        // The flag and the removal go into one edit, so both changes are applied together.
        sp.edit().putBoolean(DELIVERED + key, true).remove(SCHEDULED + key).apply();
        // Disarms any alarm still set, for example when notifyNow delivers a key that also had a
        // future alarm.
        cancelInternal(ctx, key, false);
        return true;
    }

    /** Posts one notification under the given id whose tap opens the game at the target URL. */
    static boolean post(Context ctx, int id, String title, String body, String target) {
        if (!notificationAllowed(ctx)) return false;
        ensureChannel(ctx);
        // A null or empty target falls back to the default home URL.
        String safeTarget = target == null || target.isEmpty() ? "https://app-host.example/app.html#simple-home" : target;
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
        Intent open = new Intent(ctx, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(safeTarget))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code gives each key its own tap intent; a
        // shared code would let FLAG_UPDATE_CURRENT point every pending tap at the latest URL.
        PendingIntent content = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before Android O there are no channels, so the legacy constructor is used and
        // setPriority sets how prominently the notification is shown.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title == null || title.isEmpty() ? "Cruise Empire" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EVENT)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        nm.notify(id, b.build());
        return true;
    }

    static void ensureChannel(Context ctx) {
        // Creating a channel that already exists does not change its importance, so calling this
        // before every post leaves any change a user made in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel c = new NotificationChannel(CHANNEL_ID, "Reisen & Ausbau", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Ankünfte und abgeschlossene Ausbauten in Cruise Empire");
        c.enableVibration(true);
        nm.createNotificationChannel(c);
    }

    /**
     * Called from CompletionBootReceiver408. Each scheduled entry with a String value is parsed
     * and passed back through scheduleInternal, while a key that is already delivered only has its
     * stale entry removed.
     */
    static void rescheduleAll(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        Map<String, ?> all = sp.getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(SCHEDULED) || !(e.getValue() instanceof String)) continue;
            try {
                JSONObject o = new JSONObject((String) e.getValue());
                // The key inside the JSON wins; the preference name without its prefix is only a
                // fallback.
                String key = o.optString("key", k.substring(SCHEDULED.length()));
                if (sp.getBoolean(DELIVERED + key, false)) { sp.edit().remove(k).apply(); continue; }
                // A missing whenMs becomes 0, which scheduleInternal rejects, so the entry stays
                // as it is; JSON that cannot be parsed is likewise skipped and kept.
                scheduleInternal(ctx, key, o.optLong("whenMs", 0), o.optString("title", "Cruise Empire"),
                        o.optString("body", ""), o.optString("targetUrl", "https://app-host.example/app.html#simple-home"));
            } catch (Throwable ignored) {}
        }
    }
}
