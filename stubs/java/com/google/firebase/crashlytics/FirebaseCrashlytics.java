// Stand-in for Firebase Crashlytics (the crash-report service cannot be reached here): keeps the
// log lines it is given in public static fields a test can read.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    public static final List<String> logs = new ArrayList<>();

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logs.add(message);
    }

    /**
     * Does nothing here; the library attaches the id to crash reports.
     */
    public void setUserId(String id) {
    }

    // Test hook: forget everything recorded.
    public static void reset() {
        logs.clear();
    }
}
