/*
 * Takes a start intent whose "params" bundle describes one local notification, and either posts it
 * at once or sets an alarm to deliver it later. onCreate stores the running service in a static
 * field and, from Android O on, registers the notification channel that every notification here
 * uses. onStartCommand reads the parameters and clears the id through LocalNotificationsService.
 * If the app is not in the foreground and the time is due, it posts the notification with a group
 * summary; if the time is still ahead, it arms an alarm whose broadcast reaches
 * NotificationPublisher, which restarts this service with the same extras.
 */
package com.zalsaren.parfilthmsl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NotificationAlarmService extends Service {
    final String TAG = "NE-NTF";

    /**
     * FLAG_IMMUTABLE from Android 12 (S), where every PendingIntent must state its mutability;
     * below that no extra flag is added.
     */
    public static int pi_flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

    /**
     * Set in onCreate, so it stays null until the system has created the service at least once.
     */
    private static NotificationAlarmService instance = null;

    public static NotificationAlarmService getInstance() {
        return instance;
    }

    NotificationManager notificationManager;

    public NotificationAlarmService() {
    }

    @Override
    public void onCreate() {
        NELog.d(TAG, "NotificationAlarmService onCreate");
        instance = this;
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating a channel with an id that is already
        // registered does not add a second channel, so running this on each onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.notification_channel_id),
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription(getString(R.string.notification_channel_description));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        NELog.d(TAG, "NotificationAlarmService onDestroy");
        super.onDestroy();
    }

    private class LocalNotificationInfo {
        public String title;
        public String body;
        public String sound;
        public int id;
        public long time;
        public String type;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NELog.d(TAG, "NotificationAlarmService onStartCommand");
        // A null intent carries no parameters, so nothing is posted or scheduled and stopSelf is
        // not reached for this start.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        // Foreground means MainActivity exists and is not paused. In that state a notification
        // that is already due is neither shown nor scheduled.
        boolean bInForeground = MainActivity.getInstance() != null && !MainActivity.isPaused;

        long currentTime = Calendar.getInstance().getTime().getTime();

        LocalNotificationInfo lni = new LocalNotificationInfo();
        Bundle bundle = intent.getBundleExtra("params");
        lni.type = bundle.getString("type");
        lni.title = bundle.getString("title");
        lni.body = bundle.getString("body");
        lni.sound = bundle.getString("sound");
        lni.id = MainActivity.GetInt(bundle, "id");
        lni.time = MainActivity.GetLong(bundle, "time");
        if (lni.title == null) lni.title = getString(R.string.app_name);
        // Runs for every request, before the new notification is posted or its alarm is set.
        LocalNotificationsService.cancelLocalNotification(this, lni.id);
        // Example with currentTime 10,000 ms: time 10,800 is below 11,000 and is posted now if the
        // app is in the background. Time 11,500 falls to the else branch and is scheduled. Time
        // 9,000 while in the foreground passes neither test and is dropped.
        if (!bInForeground && lni.time < currentTime + 1000) {
            NELog.d(TAG, "SendNotification [" + lni.id + "] " + lni.body);
            Intent notiInt = new Intent(this, MainActivity.class);
            // Request code 0 with the same target intent makes every notification share one
            // PendingIntent that opens MainActivity.
            PendingIntent activity = PendingIntent.getActivity(this, 0, notiInt, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                    .setAutoCancel(true)
                    .setContentIntent(activity)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setLargeIcon(getBitmap(R.drawable.icon))
                    .setContentTitle(lni.title)
                    .setContentText(lni.body)
                    .setSmallIcon(R.drawable.icon);
            // Every notification joins one group, and the summary posted below bundles them.
            mBuilder.setGroup(getString(R.string.notification_group_name));
            notificationManager.notify(lni.id, mBuilder.build());
            String summary = getString(R.string.app_name);
            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                    .setContentInfo(summary)
                    .setSmallIcon(R.drawable.icon)
                    .setGroup(getString(R.string.notification_group_name))
                    .setGroupSummary(true);
            // The summary always has the same fixed id, so each post replaces the single summary
            // instead of adding another.
            notificationManager.notify(LocalNotificationsService.GROUP_NOTIFICATION_ID, summaryBuilder.build());
        }
        else if (lni.time > currentTime) {
            Intent notificationIntent = new Intent(this, NotificationPublisher.class);
            // Copies every original extra, including "params", so when the alarm fires the service
            // receives the same input again.
            notificationIntent.putExtras(intent.getExtras());
            // Using the notification id as the request code gives each id its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces its extras, so scheduling the same id again overwrites
            // the earlier alarm instead of adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(this, lni.id, notificationIntent, pi_flags | PendingIntent.FLAG_UPDATE_CURRENT);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            NELog.d(TAG, "shedule notification [" + lni.id + "] " + lni.body + " on " + sdf.format(lni.time));
            AlarmManager alrmMng = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // From Android 12 exact alarms need permission. Without it, or if setting one throws,
            // setAndAllowWhileIdle sets an inexact alarm that the system may deliver late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alrmMng.canScheduleExactAlarms()) {
                    try {
                        alrmMng.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lni.time, pi);
                    } catch (SecurityException e) {
                        alrmMng.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lni.time, pi);
                    }
                } else {
                    alrmMng.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lni.time, pi);
                }
            }
            else {
                alrmMng.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lni.time, pi);
            }
        }

        // stopSelf(startId) stops the service only if no newer start command has arrived since
        // this one.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap for the large icon.
     * createBitmap needs positive dimensions, so the drawable must have an intrinsic size.
     */
    private Bitmap getBitmap(int draw) {
        Drawable drawable = getResources().getDrawable(draw);

        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
