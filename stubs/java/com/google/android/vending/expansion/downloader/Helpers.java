// Stand-in for the APK expansion downloader's Helpers (Google's download servers cannot be reached
// here): the progress text shown to the player.
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public class Helpers {
    /** Downloaded against total, in megabytes, e.g. "1.50MB / 430.00MB". */
    public static String getDownloadProgressStringNotification(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576.0, overallTotal / 1048576.0);
    }
}
