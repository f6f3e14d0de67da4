// Stand-in for the APK expansion downloader's service interface (Google's download servers cannot be
// reached here): the activity hands the download service the messenger it wants reports on.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library's service interface also has pause, continue, abort and status requests.
 */
public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
