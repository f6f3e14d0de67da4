// Stand-in for the APK expansion downloader's client interface (Google's download servers cannot be
// reached here): what the downloader reports to the activity. The state numbers are the ones
// NeActivity's state messages name.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library defines more states than these four, such as downloading and paused.
 */
public interface IDownloaderClient {
    int STATE_IDLE = 1;                  // waiting for the download to start
    int STATE_FETCHING_URL = 2;          // looking for the resources to download
    int STATE_COMPLETED = 5;             // download finished
    int STATE_FAILED_FETCHING_URL = 16;  // the resources could not be found

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
