/*
 * Wraps the AppsFlyer SDK for attribution, deep links, events and purchase validation. The
 * constructor registers a conversion-data listener and a deep-link listener, then initialises and
 * starts the SDK with MainActivity's UDID as the customer user id. Both listeners can fill the
 * shared deepLink JSON object from deep_link_value and deep_link_sub1 to deep_link_sub9, and
 * deferred_deep_link_processed_flag makes the second listener skip once after the first has
 * handled a link. Callers poll CaptureDeepLink to take the pending link; the remaining methods
 * forward events and purchases or return cached attribution values.
 */
package com.zalsaren.parfilthmsl;

import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class AppsFlyerHelper {
    private static final String TAG = "NE-AFH";
    /**
     * Key handed to purchase validation; the constructor substitutes a placeholder string when it
     * receives an empty key.
     */
    private String mANDROID_PURCHASE_PUBLIC_KEY;
    /**
     * Raw af_status from the conversion data, for example "Organic"; stays null until conversion
     * data arrives.
     */
    private String appsflyerMediaSource;
    /**
     * Campaign name, set only when af_status is not "Organic".
     */
    private String appsflyerMediaSourceFullName;
    private AppsFlyerLib mAppsFlyerLib = null;
    private AppsFlyerConversionListener conversionDataListener;

    /**
     * Pending link data waiting for CaptureDeepLink; null means nothing is pending.
     */
    private JSONObject deepLink = null;
    /**
     * Set by whichever listener handles a link first; the other listener then clears it and
     * returns instead of overwriting deepLink.
     */
    private boolean deferred_deep_link_processed_flag = false;

    /**
     * Copies every key of the bundle into a new map; a null bundle gives an empty map, so events
     * can be sent without parameters.
     */
    static HashMap<String, Object> toMap(Bundle data) {
        HashMap<String, Object> map = new HashMap<>();
        if (data != null) {
            for (String key : data.keySet()) {
                map.put(key, data.get(key));
            }
        }
        return map;
    }

    /**
     * Hands out the pending link as a JSON string and clears it, so each link is returned at most
     * once; returns null when nothing is pending.
     */
    public String CaptureDeepLink() {
        try {
            if (deepLink != null) {
                String res = deepLink.toString();
                deepLink = null;
                return res;
            }
        } catch (Exception e) {
            MainActivity.Catch(TAG, "CaptureDeepLink", e);
        }
        return null;
    }

    /**
     * MainActivity's instance must already exist, because its application context and Application
     * are read here; devKey and publicKey must be non-null, since isEmpty is called on both.
     */
    public AppsFlyerHelper(
        String devKey,
        String publicKey)
    {
        if (devKey.isEmpty()) {
            devKey = "YOUR_APPSFLYER_DEV_KEY";
        }

        MainActivity activity = MainActivity.getInstance();

        if (publicKey.isEmpty()) {
            mANDROID_PURCHASE_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
        } else {
            mANDROID_PURCHASE_PUBLIC_KEY = publicKey;
        }

        NELog.d(TAG, "Start, UserId is " + MainActivity.getUDID());
        conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                try {
                    // requireNonNull makes a missing af_status throw, which the catch below logs
                    // before any field is changed.
                    String afStatus = Objects.requireNonNull(conversionData.get("af_status")).toString();
                    appsflyerMediaSource = afStatus;
                    if (!afStatus.equals("Organic")) {
                        // A missing campaign throws here and is caught, so for that install
                        // attrName is never saved and no link is parsed.
                        appsflyerMediaSourceFullName = conversionData.get("campaign").toString();
                        // Example: media_source "fb" and campaign "spring" yield the saved
                        // attrName "media_source:fb campaign:spring".
                        afStatus = "media_source:" + conversionData.get("media_source") + " campaign:" + appsflyerMediaSourceFullName;
                    }
                    MainActivity.savePreferences("attrName", afStatus);
                    MainActivity.savePreferences("installData", "true");
                    NELog.d(TAG, "onConversionDataSuccess " + afStatus);

                    // Link data is read from the conversion data only for a non-organic first
                    // launch.
                    if (appsflyerMediaSource.equals("Non-organic"))
                    {
                        String isFirstLaunch = Objects.requireNonNull(conversionData.get("is_first_launch")).toString();
                        if (isFirstLaunch.equals("true")){

                            NELog.d(TAG, "Conversion: First Launch");

                            // Skip if onDeepLinking already handled the deferred deep link
                            if (deferred_deep_link_processed_flag){
                                NELog.d(TAG, "Deferred deep link was already processed by UDL. The DDL processing in GCD can be skipped.");
                                deferred_deep_link_processed_flag = false;
                                return;
                            }
                            // Claims the link before parsing, so the next onDeepLinking for a
                            // deferred link is skipped.
                            deferred_deep_link_processed_flag = true;
                            // Drops any older pending link so that its keys cannot mix with the
                            // new ones.
                            deepLink = null;

                            // The sub keys are read only when deep_link_value is present in the
                            // conversion data.
                            if (conversionData.containsKey("deep_link_value")) {

                                String deep_link_value = conversionData.get("deep_link_value").toString();
                                if (deep_link_value != null && !deep_link_value.isEmpty()) {
                                    deepLink = new JSONObject();
                                    deepLink.put("deep_link_value", deep_link_value);
                                }

                                // k runs from 1 to 9, copying deep_link_sub1 through
                                // deep_link_sub9; empty values are skipped, and the object is
                                // created here when deep_link_value was empty.
                                for (int k = 1; k < 10; ++k) {
                                    String key = "deep_link_sub" + k;
                                    if (conversionData.containsKey(key)) {
                                        String value = conversionData.get(key).toString();
                                        if (value != null && !value.isEmpty()) {
                                            if (deepLink == null)
                                                deepLink = new JSONObject();
                                            deepLink.put(key, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    MainActivity.Catch(TAG, "onConversionDataSuccess", e);
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                NELog.e(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                NELog.e(TAG, "error onAttributionFailure : " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }
        };

        mAppsFlyerLib = AppsFlyerLib.getInstance();

        // Subscribed before init and start below are called.
        mAppsFlyerLib.subscribeForDeepLink(new DeepLinkListener(){
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {

                // A null result is only logged; deepLink and the flag stay as they were.
                if (deepLinkResult == null){
                    NELog.d(TAG, "Deep link = null");
                    return;
                }

                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                if (dlStatus == DeepLinkResult.Status.FOUND) {

                    NELog.d(TAG, "Deep link found");
                    DeepLink deepLinkObj = deepLinkResult.getDeepLink();

                    // toString also serves as a null check: a null DeepLink throws here and the
                    // handler returns without touching state.
                    try {
                        NELog.d(TAG, "The DeepLink data is: "+ deepLinkObj.toString());
                    } catch (Exception e) {
                        NELog.d(TAG, "DeepLink data came back null");
                        return;
                    }

                    // Only deferred links consult the flag; direct links go straight to parsing.
                    if (deepLinkObj.isDeferred()) {
                        NELog.d(TAG, "This is a deferred deep link");
                        // Check to see if the deferred deep link was already picked up by Conversion Data
                        if (deferred_deep_link_processed_flag) {
                            NELog.d(TAG, "Deferred deep link was already processed by GCD. This iteration can be skipped.");
                            deferred_deep_link_processed_flag = false;
                            return;
                        }
                    } else {
                        NELog.d(TAG, "This is a direct deep link");
                    }

                    try {
                        String link = deepLinkObj.getDeepLinkValue();

                        // Replaces any pending link; if the value and every sub key are empty,
                        // deepLink ends up null.
                        deepLink = null;
                        if (link != null && !link.isEmpty()) {
                            deepLink = new JSONObject();
                            deepLink.put("deep_link_value", link);
                        }

                        // The click event shows which sub keys exist, and their values are read
                        // through getStringValue, over the same range 1 to 9 as the conversion
                        // path.
                        JSONObject info = deepLinkObj.getClickEvent();
                        for (int k = 1; k < 10; ++k) {
                            String key = "deep_link_sub" + k;
                            if (info.has(key)) {
                                String value = deepLinkObj.getStringValue(key);
                                if (value != null && !value.isEmpty()) {
                                    if (deepLink == null)
                                        deepLink = new JSONObject();
                                    deepLink.put(key, value);
                                }
                            }
                        }
                        // Set after each parsed link, direct or deferred, so the next first-launch
                        // conversion callback clears it and skips once.
                        deferred_deep_link_processed_flag = true;

                    } catch (Exception e) {
                        MainActivity.Catch(TAG, "onDeepLinking", e);
                    }

                    return;

                } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                    NELog.d(TAG, "Deep link not found");
                    return;
                } else {
                    // Any status other than FOUND or NOT_FOUND counts as an error, which is only
                    // logged.
                    DeepLinkResult.Error dlError = deepLinkResult.getError();
                    NELog.e(TAG, "There was an error getting Deep Link data: " + dlError.toString());
                    return;
                }
            }
        });

        // Both init and start take application-level objects rather than the activity itself.
        mAppsFlyerLib.init(devKey, conversionDataListener, activity.getApplicationContext());
        mAppsFlyerLib.setCustomerUserId(MainActivity.getUDID());
        mAppsFlyerLib.start(activity.getApplication());
    }

    /**
     * Parameters come from the bundle through toMap; any exception from the SDK is logged and
     * swallowed.
     */
    public void LogCustomEvent(
        String eventName,
        Bundle data)
    {
        try {
            mAppsFlyerLib.logEvent(
                MainActivity.getInstance().getApplicationContext(),
                eventName,
                toMap(data));

        } catch (Exception e) {
            MainActivity.Catch(TAG, "LogCustomEvent", e);
        }
    }

    /**
     * Reads id, orderId, amount and currency with MainActivity.GetString and reads signature and
     * originalJson straight from the bundle. The SDK then validates the purchase with the stored
     * key and logs it; amount fills both af_price and af_revenue, and the quantity is always "1".
     */
    public void OnPurchased(Bundle data) {
        try {
            String id = MainActivity.GetString(data, "id");
            String orderId = MainActivity.GetString(data, "orderId");
            String amount = MainActivity.GetString(data, "amount");
            String currency = MainActivity.GetString(data, "currency");
            Map<String, String> eventValue = new HashMap<String, String>();
            eventValue.put("af_content_id", id);
            eventValue.put("af_price", amount);
            eventValue.put("af_quantity", "1");
            eventValue.put("af_currency", currency);
            eventValue.put("af_order_id", orderId);
            eventValue.put("af_revenue", amount);

            MainActivity activity = MainActivity.getInstance();

            // A new validator listener is registered for each purchase, and its results are only
            // logged.
            mAppsFlyerLib.registerValidatorListener(activity.getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
                public void onValidateInApp() {
                    NELog.i(TAG, "Purchase validate success");
                }

                public void onValidateInAppFailure(String error) {
                    NELog.i(TAG, "Purchase validate fail");
                }
            });

            mAppsFlyerLib.validateAndLogInAppPurchase(
                    activity.getApplicationContext(),
                    mANDROID_PURCHASE_PUBLIC_KEY,
                    data.getString("signature"),
                    data.getString("originalJson"),
                    amount,
                    currency,
                    eventValue);

        } catch (Exception e)
        {
            MainActivity.Catch(TAG, "onPurchased", e);
        }
    }

    /**
     * Ignores its argument; consent is not passed to the SDK here.
     */
    public void SetGDPRAccept(boolean accepted) {
    }

    /**
     * Asks the SDK for its install id, using the current MainActivity as context.
     */
    public String GetAppsFlyerUID() {
        MainActivity activity = MainActivity.getInstance();
        return mAppsFlyerLib.getAppsFlyerUID(activity);
    }

    /**
     * Null until conversion data has arrived.
     */
    public String GetAppsFlyerMediaSource() {
        return appsflyerMediaSource;
    }

    public String GetAppsFlyerMediaSourceFullName() {return appsflyerMediaSourceFullName;}
}
