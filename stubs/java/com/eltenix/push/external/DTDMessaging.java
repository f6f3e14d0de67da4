// Stand-in for the push SDK's DTDMessaging (the SDK cannot be reached here): records initialize, the
// allowed flag, the listener and start in public static fields. No token arrives unless a
// test hook delivers one, and only after startPushService with a listener set.
package com.eltenix.push.external;

import android.content.Context;

public class DTDMessaging {
    // Recorded state, read by tests.
    public static boolean initialized = false;
    public static Boolean pushNotificationsAllowed = null;
    public static DTDPushListener pushListener = null;
    public static boolean started = false;

    public void initialize(Context context) {
        initialized = true;
    }

    public void setPushNotificationsAllowed(boolean allowed) {
        pushNotificationsAllowed = allowed;
    }

    public void setPushListener(DTDPushListener listener) {
        pushListener = listener;
    }

    public void startPushService() {
        started = true;
    }

    // ---- test hooks ----

    /** Returns false if nothing was delivered. */
    public static boolean deliverToken(String deviceId) {
        if (!started || pushListener == null) {
            return false;
        }
        pushListener.onPushServiceRegistrationSuccessful(deviceId);
        return true;
    }

    public static void reset() {
        initialized = false;
        pushNotificationsAllowed = null;
        pushListener = null;
        started = false;
    }
}
