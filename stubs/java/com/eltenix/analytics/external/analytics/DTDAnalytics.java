// Stand-in for the analytics SDK's DTDAnalytics (the SDK cannot be reached here): records each call
// with its values, and the app id, configuration, COPPA and tracking flags, in public static fields a
// test can read. Nothing is sent anywhere.
package com.eltenix.analytics.external.analytics;

import android.content.Context;

import com.eltenix.analytics.external.DTDTrackingStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DTDAnalytics {
    public static final class Call {
        public final String method;
        public final Map<String, Object> values;

        Call(String method, Map<String, Object> values) {
            this.method = method;
            this.values = values;
        }
    }

    // Recorded state, read by tests.
    public static final List<Call> calls = new ArrayList<>();
    public static boolean initialized = false;
    public static String appId = null;
    public static String userId = null;
    public static DTDTrackingStatus trackingStatus = null;     // from the configuration at initialize
    public static Boolean trackingAvailability = null;         // from setTrackingAvailability(boolean)
    public static boolean coppaControlEnabled = false;

    public void coppaControlEnable() {
        coppaControlEnabled = true;
    }

    public void initialize(String applicationKey, DTDAnalyticsConfiguration configuration, Context context) {
        initialized = true;
        appId = applicationKey;
        if (configuration != null) {
            userId = configuration.getUserId();
            trackingStatus = configuration.getTrackingAvailability();
        }
    }

    /** Answers with an id derived from the user id given at initialize; no answer without one. */
    public void getObfuscatedAccountId(Function<String, Void> callback) {
        if (userId == null || callback == null) {
            return;
        }
        callback.apply(obfuscate(userId));
    }

    public void setTrackingAvailability(boolean value) {
        trackingAvailability = value;
    }

    public void customEvent(String eventName, DTDCustomEventParameters parameters) {
        record("customEvent", "name", eventName,
                "parameters", parameters == null ? null : parameters.getValues());
    }

    public void realCurrencyPayment(String orderId, double price, String productId, String currencyCode) {
        record("realCurrencyPayment", "orderId", orderId, "price", price,
                "productId", productId, "currencyCode", currencyCode);
    }

    public void subscriptionPayment(String orderId, double price, String productId, String currencyCode) {
        record("subscriptionPayment", "orderId", orderId, "price", price,
                "productId", productId, "currencyCode", currencyCode);
    }

    public void subscriptionHistory(List<String> purchases) {
        record("subscriptionHistory", "purchases", purchases == null ? null : new ArrayList<>(purchases));
    }

    public void virtualCurrencyPayment(String currencyName, String orderId, int amount, int currencyAmount,
                                       String itemType) {
        record("virtualCurrencyPayment", "currencyName", currencyName, "orderId", orderId,
                "amount", amount, "currencyAmount", currencyAmount, "itemType", itemType);
    }

    public void levelUp(int level, Map<String, Long> balance) {
        record("levelUp", "level", level, "balance", copy(balance));
    }

    public void currentBalance(Map<String, Long> balance) {
        record("currentBalance", "balance", copy(balance));
    }

    public void currencyAccrual(String currencyName, int amount, String source, DTDAccrualType type) {
        record("currencyAccrual", "currencyName", currencyName, "amount", amount,
                "source", source, "type", type);
    }

    public void startProgressionEvent(String name, DTDStartProgressionEventParameters parameters) {
        record("startProgressionEvent", "name", name, "b_4", parameters == null ? null : parameters.b_4);
    }

    public void finishProgressionEvent(String name, DTDFinishProgressionEventParameters parameters) {
        if (parameters == null) {
            record("finishProgressionEvent", "name", name);
            return;
        }
        record("finishProgressionEvent", "name", name,
                "duration", parameters.getDuration(),
                "successfulCompletion", parameters.getSuccessfulCompletion(),
                "spent", copy(parameters.getSpent()),
                "earned", copy(parameters.getEarned()));
    }

    private static void record(String method, Object... keysAndValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        calls.add(new Call(method, values));
    }

    private static Map<String, Long> copy(Map<String, Long> m) {
        return m == null ? null : new HashMap<>(m);
    }

    // Hex SHA-256 of the user id.
    static String obfuscate(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test hooks ----

    /** The calls recorded for one method, in order. */
    public static List<Call> callsOf(String method) {
        List<Call> r = new ArrayList<>();
        for (Call c : calls) {
            if (c.method.equals(method)) {
                r.add(c);
            }
        }
        return r;
    }

    /** The id getObfuscatedAccountId hands out for a given user id. */
    public static String expectedObfuscatedAccountId(String id) {
        return obfuscate(id);
    }

    public static void reset() {
        calls.clear();
        initialized = false;
        appId = null;
        userId = null;
        trackingStatus = null;
        trackingAvailability = null;
        coppaControlEnabled = false;
    }
}
