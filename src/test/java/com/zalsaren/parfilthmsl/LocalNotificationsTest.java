/*
 * Tests local notifications from the game's call to MainActivity.updateLocalNotification through
 * NotificationAlarmService, which the call starts and the test runs by hand. A notification with a
 * future delay is expected to become an RTC_WAKEUP alarm. Firing that alarm starts the service
 * again, and the notification is posted with a group summary. A due notification is dropped while
 * the game is in front and posted at once after onPause. Alarms and posted notifications are read
 * through Robolectric shadows of the application's AlarmManager and NotificationManager.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private MainActivity game;
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void startGame() {
        game = GameHost.start();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The game's call with a delay in seconds, then Android running the service it started. */
    private void update(int id, long delay, String title) {
        // Every value goes in as a string. The title is left out when it is null, so the default
        // title can be tested.
        Bundle note = new Bundle();
        note.putString("id", String.valueOf(id));
        note.putString("time", String.valueOf(delay));
        if (title != null) note.putString("title", title);
        note.putString("body", "body " + id);
        note.putString("type", "reminder");
        note.putString("sound", "default");
        // This call only starts the service, and Robolectric records started services without
        // running them, so runStartedService takes the started intent and runs onStartCommand.
        MainActivity.updateLocalNotification(note);
        runStartedService();
    }

    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // This fails if another service was started. If none was started, getNextStartedService
        // returns null and getComponent throws.
        assertEquals(NotificationAlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationAlarmService.class, started).create().startCommand(0, 1);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void laterNotificationIsPostedWhenItsAlarmFires() throws Exception {
        // The before and after readings bracket the call, so the trigger time is checked against a
        // window. For a 1 s delay it must lie between before + 1000 and after + 1000 ms.
        long before = Calendar.getInstance().getTimeInMillis();
        update(10001, 1, "Come back");
        long after = Calendar.getInstance().getTimeInMillis();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= after + 1000);
        // Scheduling a future notification must not post anything yet.
        assertEquals(0, shown.size());

        // The game goes to the background and the alarm fires. The host clock is the real one:
        // the service's one-second grace makes the 1 s notification due once any time has passed.
        game.onPause();
        Thread.sleep(2);
        // Sending the alarm's PendingIntent starts the service again. The idle delivers that
        // start, and runStartedService runs it.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();

        Notification n = shown.getNotification(10001);
        assertEquals("Come back", title(n));
        assertEquals("body 10001", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.notification_channel_id), n.getChannelId());
        // The notification's channel must also exist on the manager, not just be named on the
        // notification.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(n.getChannelId()));
        assertEquals(app.getString(R.string.notification_group_name), n.getGroup());
        // A separate summary posted under GROUP_NOTIFICATION_ID shares the group and sets
        // FLAG_GROUP_SUMMARY, so one notification yields two entries in the manager.
        Notification summary = shown.getNotification(LocalNotificationsService.GROUP_NOTIFICATION_ID);
        assertEquals(n.getGroup(), summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The fired alarm is expected to be gone once its notification is posted.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dueNotificationIsDroppedInFrontAndPostedAtOnceBehind() {
        // A zero delay while the game is in front posts nothing and schedules no alarm.
        update(10002, 0, "Now");
        assertEquals(0, shown.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        game.onPause();
        // After onPause the same id is posted at once. With no title given it falls back to
        // app_name, and the size of 2 counts the notification plus its summary.
        update(10002, 0, null);
        assertEquals(app.getString(R.string.app_name), title(shown.getNotification(10002)));
        assertEquals(2, shown.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void sameIdReplacesTheEarlierAlarm() {
        long before = Calendar.getInstance().getTimeInMillis();
        // The second update for 10003 replaces its 60 s alarm, so two alarms remain. The one
        // checked at +120 s shows that the later delay took effect.
        update(10003, 60, "First");
        update(10003, 120, "Second");
        update(10004, 60, "Other");
        long after = Calendar.getInstance().getTimeInMillis();

        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm first = alarms.getNextScheduledAlarm();
        ScheduledAlarm second = alarms.getNextScheduledAlarm();
        assertTrue(first.getTriggerAtMs() >= before + 60_000 && first.getTriggerAtMs() <= after + 60_000);
        assertTrue(second.getTriggerAtMs() >= before + 120_000 && second.getTriggerAtMs() <= after + 120_000);
    }

    @Test
    public void focusClearsAlarmsAndShownNotifications() {
        update(10000, 60, "A");
        update(10004, 60, "B");
        game.onPause();
        // The due notification posted while paused, plus its summary, make up the two shown; the
        // two future notifications stay as alarms.
        update(10002, 0, "Shown");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2, shown.size());

        // Regaining window focus is expected to cancel both alarms and remove both posted
        // notifications.
        game.onWindowFocusChanged(true);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shown.size());
    }

    @Test
    public void serviceRestartedWithoutParamsDoesNothing() {
        // The service is built with no intent and started with a null intent, as in a restart
        // without parameters. It must neither post nor schedule anything.
        NotificationAlarmService service = Robolectric.buildService(NotificationAlarmService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertEquals(0, shown.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
