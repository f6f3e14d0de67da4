// Stand-in for the AppsFlyer SDK's AppsFlyerLib (the SDK cannot be reached here): records what the
// project hands it (dev key, customer id, events, purchases) in public static fields a test can read,
// and keeps its listeners. Conversion data and deep links reach the listeners only through the
// deliver* test hooks; purchase validation fails as "not reachable".
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    public static final class LoggedEvent {
        public final String method; // "logEvent" or "trackEvent"
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String method, String name, Map<String, Object> values) {
            this.method = method;
            this.name = name;
            this.values = values;
        }
    }

    public static final class PurchaseValidation {
        public final String publicKey;
        public final String signature;
        public final String purchaseData;
        public final String price;
        public final String currency;
        public final Map<String, String> additionalParameters;

        PurchaseValidation(String publicKey, String signature, String purchaseData, String price,
                           String currency, Map<String, String> additionalParameters) {
            this.publicKey = publicKey;
            this.signature = signature;
            this.purchaseData = purchaseData;
            this.price = price;
            this.currency = currency;
            this.additionalParameters = additionalParameters;
        }
    }

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static String uid = null;

    // Recorded state, read by tests.
    public static String devKey = null;
    public static String customerUserId = null;
    public static boolean started = false;          // start(...)
    public static final List<LoggedEvent> events = new ArrayList<>();
    public static final List<PurchaseValidation> validations = new ArrayList<>();

    // The listeners the project handed in, for the deliver* hooks and validation.
    private static AppsFlyerConversionListener conversionListener = null;
    private static DeepLinkListener deepLinkListener = null;
    private static AppsFlyerInAppPurchaseValidatorListener validatorListener = null;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void start(Application application) {
        started = true;
    }

    /**
     * Empty here, while the older SDK's startTracking starts the SDK; only start sets started.
     */
    public void startTracking(Application application) {
    }

    /**
     * Does nothing here, while the SDK reads deep link data from the activity's intent.
     */
    public void sendDeepLinkData(Activity activity) {
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new LoggedEvent("logEvent", eventName, copy(eventValues)));
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new LoggedEvent("trackEvent", eventName, copy(eventValues)));
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature,
                                            String purchaseData, String price, String currency,
                                            Map<String, String> additionalParameters) {
        validations.add(new PurchaseValidation(publicKey, signature, purchaseData, price, currency,
                additionalParameters == null ? null : new HashMap<>(additionalParameters)));
        if (validatorListener != null) {
            validatorListener.onValidateInAppFailure("not reachable");
        }
    }

    public String getAppsFlyerUID(Context context) {
        synchronized (AppsFlyerLib.class) {
            // A fresh random id for each process, unlike the SDK, which keeps its id on the device
            // across launches.
            if (uid == null) {
                uid = UUID.randomUUID().toString();
            }
            return uid;
        }
    }

    private static Map<String, Object> copy(Map<String, Object> values) {
        return values == null ? null : new HashMap<>(values);
    }

    // ---- test hooks ----

    /** Hands conversion data to the listener given at init (both the 6.x and the older callback). */
    public static void deliverConversionData(Map<String, Object> data) {
        if (conversionListener == null) {
            return;
        }
        conversionListener.onConversionDataSuccess(data);
        Map<String, String> asStrings = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            asStrings.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        }
        conversionListener.onInstallConversionDataLoaded(asStrings);
    }

    /** Hands a deep link result (may be null) to the subscribed deep link listener. */
    public static void deliverDeepLink(DeepLinkResult result) {
        if (deepLinkListener != null) {
            deepLinkListener.onDeepLinking(result);
        }
    }

    /** Clears everything recorded and set by tests; the per-process UID is kept. */
    public static void reset() {
        devKey = null;
        conversionListener = null;
        deepLinkListener = null;
        validatorListener = null;
        customerUserId = null;
        started = false;
        events.clear();
        validations.clear();
    }
}
