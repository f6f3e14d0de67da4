/*
 * Schedules and cancels local notifications. setLocalNotification turns a relative delay in
 * seconds into an absolute time and hands the bundle to NotificationAlarmService. Cancelling
 * builds a broadcast PendingIntent for NotificationPublisher, with the notification id as the
 * request code. It then cancels both the matching alarm and any notification already posted.
 * clearLocalNotifications does this for a fixed id range and the group id, and also clears every
 * posted notification. Failures are logged through MainActivity.Catch rather than thrown.
 */
package com.zalsaren.parfilthmsl;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class LocalNotificationsService
{
    static final String TAG = "NE-NTF";
    /**
     * A fixed id outside the 10000–10004 range, cancelled separately by clearLocalNotifications.
     */
    static final int GROUP_NOTIFICATION_ID = -100;

    public static void setLocalNotification(Context ctx, Bundle params) {
        try {
            int id = MainActivity.GetInt(params, "id");
            String type = params.getString("type");
            long delay = MainActivity.GetLong(params, "time");

            NELog.d(TAG, "setLocalNotification [" + id + "]: " + type + " " + delay);

            // Overwrites "time" in the caller's bundle; a delay of 3600 becomes now + 3,600,000
            // ms.
            params.putLong("time", Calendar.getInstance().getTimeInMillis() + delay*1000);

            ctx.startService(new Intent(ctx, NotificationAlarmService.class).putExtra("params", params));
        } catch (Exception e) {
            MainActivity.Catch(TAG, "setLocalNotification", e);
        }
    }

    public static void cancelLocalNotification(Context ctx, int id) {
        NELog.d(TAG, "cancelLocalNotification [" + id + "]");

        try {
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(ctx, NotificationPublisher.class);
            // AlarmManager.cancel matches on the intent's component and request code, so id must
            // equal the request code used when scheduling.
            PendingIntent pending = PendingIntent.getBroadcast(ctx, id, intent, NotificationAlarmService.pi_flags);

            alarmManager.cancel(pending);

            NotificationManager notificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        } catch (Exception e) {
            MainActivity.Catch(TAG, "cancelLocalNotification", e);
        }
    }

    public static void clearLocalNotifications(Context ctx) {
        NELog.d(TAG, "clearLocalNotifications");

        // maxID is exclusive, so five ids are cancelled: 10000 to 10004.
        int startID = 10000;
        int maxID = 10005;

        for (int id = startID; id < maxID; id++)
            cancelLocalNotification(ctx, id);

        try {
            NotificationManager notificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes only notifications already shown; pending alarms need the per-id
            // cancels above.
            notificationManager.cancelAll();
        } catch (Exception e) {
            MainActivity.Catch(TAG, "cancelAll", e);
        }

        cancelLocalNotification(ctx, GROUP_NOTIFICATION_ID);
    }
}
