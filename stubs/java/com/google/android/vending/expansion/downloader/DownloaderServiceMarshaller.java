// Stand-in for the APK expansion downloader's service-side marshaller (Google's download servers
// cannot be reached here). It also plays the download service in this process: once a download is
// started it looks for the file's address, which fails here (state 16, "resources could not be
// found"), and it tells the connected client its state and progress (bytes of the file present,
// of the expected size if a test gave one). It reports "completed" only when the main expansion
// file is really there. Test hooks at the bottom.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloaderServiceMarshaller {
    private static final String TAG = "DownloaderStandIn";
    private static final int MSG_CLIENT_UPDATED = 1;

    // Recorded state, read by tests.
    public static Class<?> startedService = null;          // the service class a download started
    public static PendingIntent notificationIntent = null; // the activity to reopen, as given
    public static final List<Integer> reportedStates = new ArrayList<Integer>();

    private static int state = IDownloaderClient.STATE_IDLE;
    private static long expectedFileSize = 0; // 0: unknown, any non-empty file counts
    private static Context appContext = null;
    private static Messenger client = null;
    private static Messenger service = null;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
                msg.replyTo = clientMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "onClientUpdated: " + e);
                }
            }
        };
    }

    static synchronized Messenger serviceMessenger() {
        if (service == null) {
            service = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_CLIENT_UPDATED) {
                        clientUpdated(msg.replyTo);
                    }
                }
            });
        }
        return service;
    }

    private static synchronized void clientUpdated(Messenger m) {
        client = m;
        report();
    }

    static synchronized void clientGone(Messenger m) {
        if (client == m) {
            client = null;
        }
    }

    static synchronized void start(Context context, PendingIntent intent, Class<?> serviceClass) {
        appContext = context.getApplicationContext();
        startedService = serviceClass;
        notificationIntent = intent;
        state = IDownloaderClient.STATE_FETCHING_URL;
        report();
        // The address of the file comes from Google's servers, which cannot be reached here.
        state = IDownloaderClient.STATE_FAILED_FETCHING_URL;
        report();
    }

    static boolean expansionFileIsThere(Context context) {
        File f = mainExpansionFile(context);
        return f != null && f.isFile() && f.length() > 0 && f.length() >= expectedFileSize;
    }

    // <obbDir>/main.<versionCode>.<package>.obb; null when there is no OBB folder (storage not mounted).
    private static File mainExpansionFile(Context context) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            File dir = context.getObbDir();
            return dir == null ? null : new File(dir, "main." + versionCode + "." + context.getPackageName() + ".obb");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // Sends the current state and progress to the connected client, if any.
    private static void report() {
        File f = appContext == null ? null : mainExpansionFile(appContext);
        long have = f != null && f.isFile() ? f.length() : 0;
        long total = state == IDownloaderClient.STATE_COMPLETED ? have : expectedFileSize;
        DownloadProgressInfo progress = new DownloadProgressInfo(total, have, 0, 0f);
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_PROGRESS, progress));
            reportedStates.add(state);
        } catch (RemoteException e) {
            Log.e(TAG, "report: " + e);
        }
    }

    // ---- test hooks ----

    /** The size the server would give for the main expansion file; 0 (default) means unknown. */
    public static synchronized void setExpectedFileSize(long bytes) {
        expectedFileSize = bytes;
    }

    /**
     * After a download was started: the service looks at the main expansion file again. If it is
     * really there the state becomes STATE_COMPLETED; either way the client gets the state and
     * progress. Returns whether the file is there.
     */
    public static synchronized boolean lookForExpansionFile() {
        if (appContext == null) {
            return false;
        }
        boolean there = expansionFileIsThere(appContext);
        state = there ? IDownloaderClient.STATE_COMPLETED : IDownloaderClient.STATE_FAILED_FETCHING_URL;
        report();
        return there;
    }

    public static synchronized void reset() {
        startedService = null;
        notificationIntent = null;
        state = IDownloaderClient.STATE_IDLE;
        reportedStates.clear();
        expectedFileSize = 0;
        appContext = null;
        client = null;
        service = null;
    }
}
