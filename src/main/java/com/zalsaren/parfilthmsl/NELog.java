/*
 * Logging front end: each level writes to Android's Log. While FirebaseCrashlyticsLogEnabled is
 * true, it also records a Crashlytics breadcrumb prefixed with the level letter and tag, such as
 * "[E] NE-FBA: msg".
 */
package com.zalsaren.parfilthmsl;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NELog
{
    /**
     * Shared by every level; setting it to false keeps logcat output but stops the Crashlytics
     * breadcrumbs.
     */
    public static Boolean FirebaseCrashlyticsLogEnabled = true;
    public static void FirebaseCrashlyticsLog(String msg)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);
    }

    public static void d(String Tag, String msg) {
        Log.d(Tag, msg);

        if (FirebaseCrashlyticsLogEnabled)
            FirebaseCrashlyticsLog("[D] " + Tag + ": " + msg);
    }

    public static void e(String Tag, String msg) {
        Log.e(Tag, msg);

        if (FirebaseCrashlyticsLogEnabled)
            FirebaseCrashlyticsLog("[E] " + Tag + ": " + msg);
    }

    public static void i(String Tag, String msg) {
        Log.i(Tag, msg);

        if (FirebaseCrashlyticsLogEnabled)
            FirebaseCrashlyticsLog("[I] " + Tag + ": " + msg);
    }

    public static void w(String Tag, String msg) {
        Log.w(Tag, msg);

        if (FirebaseCrashlyticsLogEnabled)
            FirebaseCrashlyticsLog("[W] " + Tag + ": " + msg);
    }
}
