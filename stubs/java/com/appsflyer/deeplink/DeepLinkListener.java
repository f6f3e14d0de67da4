// Stand-in for the AppsFlyer SDK's deep link listener (the SDK cannot be reached here).
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
