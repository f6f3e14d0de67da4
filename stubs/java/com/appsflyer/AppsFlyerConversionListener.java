// Stand-in for the AppsFlyer SDK's conversion listener (the SDK cannot be reached here).
// Holds both the 6.x callbacks and the older ones; each side implements its own set, the rest are no-ops.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    default void onConversionDataSuccess(Map<String, Object> conversionData) {
    }

    default void onConversionDataFail(String errorMessage) {
    }

    default void onInstallConversionDataLoaded(Map<String, String> conversionData) {
    }

    default void onInstallConversionFailure(String errorMessage) {
    }

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
