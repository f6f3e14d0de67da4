package com.telbelor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The expansion file download service named to the downloader when NeActivity starts a download.
 * The downloader tracks the download and reports to NeActivity itself; this service has no work of
 * its own and stops when started.
 */
public class NotDownloaderService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(startId) does not stop the service if a later start has arrived. Not sticky, so
        // the system does not recreate it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused.
        return null;
    }
}
