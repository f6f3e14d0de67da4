// Stand-in for the push SDK's DTDMessaging (the SDK cannot be reached here): records initialize, the
// allowed flag, the listener and start in public static fields. No token or message arrives unless a
// test hook delivers one, and only after startPushService with a listener set.
package com.eltenix.push.external;

import android.content.Context;

import java.util.Map;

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

    // ---- test hooks (each returns false if nothing was delivered) ----

    private static boolean ready() {
        return started && pushListener != null;
    }

    public static boolean deliverToken(String deviceId) {
        if (!ready()) {
            return false;
        }
        pushListener.onPushServiceRegistrationSuccessful(deviceId);
        return true;
    }

    public static boolean deliverRegistrationFailure(String error) {
        if (!ready()) {
            return false;
        }
        pushListener.onPushServiceRegistrationFailed(error);
        return true;
    }

    public static boolean deliverPushReceived(Map<String, String> data) {
        if (!ready()) {
            return false;
        }
        pushListener.onPushNotificationReceived(data);
        return true;
    }

    public static boolean deliverPushOpened(DTDPushMessage message, DTDActionButton button) {
        if (!ready()) {
            return false;
        }
        pushListener.onPushNotificationOpened(message, button);
        return true;
    }

    public static void reset() {
        initialized = false;
        pushNotificationsAllowed = null;
        pushListener = null;
        started = false;
    }
}
