/*
 * Wraps an analytics SDK and its push messaging so the app reports events, payments, progression
 * and balances through one object. The constructor configures analytics for the user id from
 * MainActivity, with tracking on or off by the stored GDPR choice, and may also start push. Caller
 * bundles are turned into maps of longs or string parameters before each SDK call. OnPurchased
 * queues restored subscriptions and OnRestored sends them together, so OnRestored is meant to
 * follow the restore run. Only LogCustomEvent catches SDK exceptions; the other methods let them
 * reach the caller.
 */
package com.zalsaren.parfilthmsl;

import android.os.Bundle;

import com.eltenix.analytics.external.DTDLogLevel;
import com.eltenix.analytics.external.DTDTrackingStatus;
import com.eltenix.analytics.external.analytics.DTDAccrualType;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration;
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters;
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters;
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters;
import com.eltenix.push.external.DTDActionButton;
import com.eltenix.push.external.DTDMessaging;
import com.eltenix.push.external.DTDPushListener;
import com.eltenix.push.external.DTDPushMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ElteNixHelper {
    private static final String TAG = "NE-DTD";

    private DTDPushListener mPushListener = null;

    private DTDAnalytics mAnalytics = null;
    private DTDMessaging mMessaging = null;

    ElteNixHelper(String name) {
        NELog.d(TAG, "construct");

        // MainActivity's instance must already exist; its application context is used for
        // analytics and push initialization.
        MainActivity activity = MainActivity.getInstance();

        NELog.d(TAG, "Start, UserId is " + MainActivity.getUDID());

        DTDAnalyticsConfiguration config = new DTDAnalyticsConfiguration();

        config.setLogLevel(DTDLogLevel.Error);

        config.setUserId(MainActivity.getUDID());
        // Tracking starts enabled only when GDPR consent is recorded as accepted; SetGDPRAccept
        // can change it later.
        if (Callback.IsGDPRAccept())
            config.setTrackingAvailability(DTDTrackingStatus.Enable);
        else
            config.setTrackingAvailability(DTDTrackingStatus.Disable);

        mAnalytics = new DTDAnalytics();

        mAnalytics.coppaControlEnable();

        // Fall back to the built-in app id when none is passed
        mAnalytics.initialize(
                    name.isEmpty() ?
                            "YOUR_ELTENIX_APP_ID":
                            name,
                    config,
                    activity.getApplicationContext());

        // The account id arrives through a callback and is handed to PurchaseController; the
        // lambda returns null only because the callback's signature needs a return value.
        mAnalytics.getObfuscatedAccountId((s) -> {
                    PurchaseController.setObfuscatedAccountId(s);
                    return null;
                }
        );

        // Push is set up only when this build flag check passes; otherwise mMessaging and
        // mPushListener stay null.
        if (MainActivity.checkBuildFlag("true")) {
            mPushListener = new DTDPushListener() {
                @Override
                public void onPushServiceRegistrationSuccessful(String deviceID) {
                    //You will receive deviceID
                    NELog.i(TAG, "onPushServiceRegistrationSuccessful. DeviceId:" + deviceID);
                }

                @Override
                //Message successfully received
                public void onPushNotificationReceived(Map<String, String> data) {
                    NELog.i(TAG, "onPushNotificationReceived");
                }

                @Override
                //The user has opened the message
                public void onPushNotificationOpened(DTDPushMessage pushMessage, DTDActionButton actionButton) {
                    NELog.i(TAG, "onPushNotificationOpened");
                }

                @Override
                //Registration of the device failed
                public void onPushServiceRegistrationFailed(String errorMessage) {
                    NELog.e(TAG, "onPushServiceRegistrationFailed. Error:" + errorMessage);
                    //errorMessage contains a description of the error
                }
            };
            mMessaging = new DTDMessaging();
            mMessaging.initialize(activity.getApplicationContext());

            mMessaging.setPushNotificationsAllowed(true);

            // The listener is attached before startPushService so the registration result reaches
            // it.
            mMessaging.setPushListener(mPushListener);

            mMessaging.startPushService();
        }
    }

    /**
     * Reads every key as a Long through MainActivity.GetLong; a null bundle yields an empty map
     * rather than null.
     */
    private Map<String, Long> toMap(Bundle b) {
        Map<String, Long> r = new HashMap<>();
        if (b != null) {
            for (String k : b.keySet()) {
                r.put(k, MainActivity.GetLong(b, k));
            }
        }
        return r;
    }

    /**
     * Like toMap, but each value is read through MainActivity.GetString and added as a string
     * parameter.
     */
    private DTDCustomEventParameters toDTDCustomEventParameters(Bundle b) {
        DTDCustomEventParameters r = new DTDCustomEventParameters();
        if (b != null) {
            for (String k : b.keySet()) {
                r.add(k,MainActivity.GetString(b, k));
            }
        }
        return r;
    }

    public void LogCustomEvent(String name, Bundle b) {
        try {
            mAnalytics.customEvent(name, toDTDCustomEventParameters(b));
        } catch (Exception e) {
            MainActivity.Catch(TAG, "LogCustomEvent", e);
        }
    }

    public void OnPurchased(Bundle data) {

        String sId = MainActivity.GetString(data, "id");
        String sOrderId = MainActivity.GetString(data, "orderId");
        float fAmount = MainActivity.GetFloat(data, "amount");
        String sCurrency = MainActivity.GetString(data, "currency");
        boolean bSubscribe = MainActivity.GetBoolean(data, "subscrube");
        boolean bRestore = MainActivity.GetBoolean(data, "restore");

        // The SDK gets the full product id, the SKU prefix followed by the bundle's id: a prefix
        // "pack_" with id "gems" gives "pack_gems".
        String sProductId = PurchaseController.getSkuBegin()+sId;

        // Only restored subscriptions are queued; their originalJson waits in
        // m_purchasesSubscription until OnRestored sends it as history.
        if (bRestore && bSubscribe) {
            String sOriginalJson = MainActivity.GetString(data, "originalJson");
            m_purchasesSubscription.add(sOriginalJson);
        }

        // Every purchase, restored or not, is also reported as a payment, as a subscription when
        // the "subscrube" flag is set.
        if (bSubscribe) {
            mAnalytics.subscriptionPayment(sOrderId, fAmount, sProductId, sCurrency);
        } else {
            mAnalytics.realCurrencyPayment(sOrderId, fAmount, sProductId, sCurrency);
        }
    }

    private ArrayList<String> m_purchasesSubscription = new ArrayList<>();

    public void OnRestored(Bundle d) {
        NELog.i(TAG, "OnRestored");
        // Sends the queued originals once and clears them, so a second call with no new restores
        // sends nothing.
        if (m_purchasesSubscription.size() > 0) {
            mAnalytics.subscriptionHistory(m_purchasesSubscription); //sending of purchase history for identification duplicate
            m_purchasesSubscription.clear();
        }
    }

    public void VirtualCurrencyPayment(String currencyName, String orderId, int amount, int currencyAmount, String itemType) {
        mAnalytics.virtualCurrencyPayment(currencyName, orderId, amount, currencyAmount, itemType);
    }

    public void LevelUp(final int level, Bundle params) {
        mAnalytics.levelUp(level, toMap(params));
    }

    public void CurrentBalance(Bundle params) {
        mAnalytics.currentBalance(toMap(params));
    }

    public void CurrencyAccrual(String currencyName, int amount, String source, int accrualType) {
        // Only 0 means Earned; any other value, such as 1 or -1, is reported as Bought.
        DTDAccrualType type = (accrualType == 0) ? DTDAccrualType.Earned : DTDAccrualType.Bought;
        mAnalytics.currencyAccrual(currencyName, amount, source, type);
    }

    public void StartProgressionEvent(String progression, String parameterValue) {
        DTDStartProgressionEventParameters rp = new DTDStartProgressionEventParameters();
        rp.b_4 = parameterValue;
        mAnalytics.startProgressionEvent(progression, rp);
    }

    public void FinishProgressionEvent(String progression, int duration, boolean isSuccess,
                                       Bundle resources1, Bundle resources2) {
        DTDFinishProgressionEventParameters rp = new DTDFinishProgressionEventParameters();
        rp.setDuration(duration);
        rp.setSuccessfulCompletion(isSuccess);
        // resources1 becomes the spent resources and resources2 the earned ones; a null bundle
        // sends an empty map.
        rp.setSpent(toMap(resources1));
        rp.setEarned(toMap(resources2));

        mAnalytics.finishProgressionEvent(progression, rp);
    }

    public void SetGDPRAccept(boolean availability) {
        mAnalytics.setTrackingAvailability(availability);
    }
}
