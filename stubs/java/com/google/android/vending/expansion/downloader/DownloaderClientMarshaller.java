// Stand-in for the APK expansion downloader's client-side marshaller (Google's download servers
// cannot be reached here). A download is required unless the main expansion file is really there;
// the download service itself is played in this process by DownloaderServiceMarshaller. The stub
// it creates delivers the service's reports to the client on the main thread.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    private static final int DOWNLOAD_REQUIRED = 2;

    static final int MSG_STATE_CHANGED = 10;
    static final int MSG_PROGRESS = 11;

    /**
     * Returns NO_DOWNLOAD_REQUIRED only when the main expansion file is really there. Otherwise
     * starts serviceClass and the in-process download (which cannot reach the server) and returns
     * DOWNLOAD_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        if (DownloaderServiceMarshaller.expansionFileIsThere(context)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        DownloaderServiceMarshaller.start(context, notificationClient, serviceClass);
        return DOWNLOAD_REQUIRED;
    }

    /**
     * serviceClass is ignored in this stub; the library's stub binds to that service in connect
     * and gets the service's messenger from the binding.
     */
    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new ClientStub(client);
    }

    private static class ClientStub implements IStub {
        private final IDownloaderClient client;
        private final Handler handler;
        private final Messenger messenger;
        private boolean connected = false;

        ClientStub(final IDownloaderClient client) {
            this.client = client;
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_STATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    } else if (msg.what == MSG_PROGRESS) {
                        client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                    }
                }
            };
            messenger = new Messenger(handler);
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }

        /** Connects to the download service; the client hears of it on the main thread. */
        @Override
        public void connect(Context c) {
            if (connected) {
                return;
            }
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        client.onServiceConnected(DownloaderServiceMarshaller.serviceMessenger());
                    }
                }
            });
        }

        @Override
        public void disconnect(Context c) {
            connected = false;
            DownloaderServiceMarshaller.clientGone(messenger);
        }
    }
}
