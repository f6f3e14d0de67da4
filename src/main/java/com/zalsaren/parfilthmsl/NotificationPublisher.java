/*
 * Forwards an alarm broadcast to NotificationAlarmService by starting it with the broadcast's
 * extras, which hold the "params" bundle the service reads.
 */
package com.zalsaren.parfilthmsl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationPublisher extends BroadcastReceiver {
    final String TAG = "NE-NTF";
    @Override
    public void onReceive(Context context, Intent intent) {
        NELog.d(TAG, "onReceive");
        Intent notificationService = new Intent(context, NotificationAlarmService.class);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) notificationService.putExtras(bundle);
        }
        try {
            // startService can throw, for example when background starts are restricted; the error
            // goes to MainActivity.Catch so the receiver does not crash.
            context.startService(notificationService);
        }
        catch (Exception e) {
            MainActivity.Catch("NE-NTF", "onReceive", e);
        }
    }
}
