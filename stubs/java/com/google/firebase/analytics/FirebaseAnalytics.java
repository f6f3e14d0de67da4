// Stand-in for Firebase Analytics (the analytics service cannot be reached here): keeps the logged
// events (name + a copy of the parameters), the user id and the collection-enabled state in public
// static fields a test can read.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    public static final class Param {
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
        public static final String AFFILIATION = "affiliation";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String ITEM_ID = "item_id";
    }

    public static final class Event {
        public static final String PURCHASE = "purchase";
    }

    // One logged event.
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static final List<LoggedEvent> events = new ArrayList<>();
    public static String userId = null;
    public static boolean collectionEnabled = true;

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub; the library's getInstance uses it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    // Test hook: forget recorded events and state.
    public static void reset() {
        events.clear();
        userId = null;
        collectionEnabled = true;
    }
}
