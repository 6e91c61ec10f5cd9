/*
 * Robolectric tests of the completion bridge that the page reaches as "CECompletion". They cover
 * keyed alarms, cancelling, immediate posting, the pending and delivered counts in its status
 * JSON, and re-arming after reboot or an app update. Each test grants notification permission and
 * launches the app as the launcher does. It then takes the bridge object registered on the
 * WebView, so the tests drive the same instance the page would.
 */
package com.zallavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CompletionTest {
    private static final String TARGET = "https://app-host.example/app.html#shipyard";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    /**
     * Fixed when the test object is built; JUnit builds a new one per test, so each test aims one
     * hour past its own start.
     */
    private final long inAnHour = System.currentTimeMillis() + 3_600_000;
    private ActivityController<MainActivity> game;
    private CompletionNotificationBridge408 bridge;

    @Before
    public void startApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        game = LaunchApp.launch(LaunchApp.launchIntent(null));
        WebView webView = WebViewLifecycleController.findWebView(game.get());
        bridge = (CompletionNotificationBridge408) shadowOf(webView).getJavascriptInterface("CECompletion");
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Parses the text returned by status() and reads one integer field, such as "pending" or
     * "delivered".
     */
    private int status(String field) throws Exception {
        return new JSONObject(bridge.status()).getInt(field);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageSchedulesCancelsAndPostsEachKeyOnce() throws Exception {
        // A schedule an hour ahead arms a single RTC_WAKEUP alarm at exactly that time and counts
        // as pending; cancel removes both the alarm and the pending count.
        assertTrue(bridge.schedule("dock-1", inAnHour, "Angekommen", "Im Hafen", TARGET));
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(inAnHour, alarm.getTriggerAtMs());
        assertEquals(1, status("pending"));
        bridge.cancel("dock-1");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, status("pending"));
        // A trigger time already reached posts at once instead of arming an alarm. After that,
        // now-2 is posted twice and scheduled again, yet only two notifications exist and no alarm
        // is armed. A key already delivered is neither posted nor scheduled again, while every
        // call still returns true.
        assertTrue(bridge.schedule("now-1", System.currentTimeMillis(), "Fertig", "", TARGET));
        assertTrue(bridge.notifyNow("now-2", "Fertig", "", TARGET));
        assertTrue(bridge.notifyNow("now-2", "Fertig", "", TARGET));
        assertTrue(bridge.schedule("now-2", inAnHour, "Fertig", "", TARGET));
        assertEquals(2, notifications().size());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(2, status("delivered"));
        // A blank key and a zero trigger time are both refused.
        assertFalse(bridge.schedule(" ", inAnHour, "Fertig", "", TARGET));
        assertFalse(bridge.schedule("dock-2", 0, "Fertig", "", TARGET));
    }

    @Test
    public void nothingIsPostedWithoutNotificationPermission() throws Exception {
        // startApp granted the permission and it is denied only here, so the bridge has to check
        // it at call time, not at creation.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(bridge.notifyNow("now-1", "Fertig", "", TARGET));
        assertEquals(0, notifications().size());
        assertFalse(new JSONObject(bridge.status()).getBoolean("permission"));
    }

    @Test
    public void firedAlarmPostsOnceAndItsTapOpensTheGameAtItsPage() throws Exception {
        bridge.schedule("dock-1", inAnHour, "Angekommen", "Im Hafen", TARGET);
        // The alarm's PendingIntent holds the broadcast the receiver will get. Sending it twice
        // acts as a repeated firing, which must still yield one notification.
        Intent fired = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        broadcast(fired);
        broadcast(fired);
        assertEquals(1, notifications().size());
        Notification posted = notifications().get(0);
        assertEquals("Angekommen", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Im Hafen", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, status("pending"));
        assertEquals(1, status("delivered"));
        // The tap intent goes to the already running game, which must load the target URL in its
        // existing WebView.
        game.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals(TARGET, shadowOf(WebViewLifecycleController.findWebView(game.get())).getLastLoadedUrl());
    }

    @Test
    public void rebootAndUpdateScheduleThePendingAlarmsAgain() {
        bridge.schedule("dock-1", inAnHour, "Angekommen", "Im Hafen", TARGET);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The armed alarm is cancelled before each broadcast. Any alarm found afterwards was
            // set again by the boot or package-replaced handling, and it must keep the original
            // trigger time.
            alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
            broadcast(new Intent(action));
            assertEquals(inAnHour, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        }
    }
}
