// Stand-in for the AppsFlyer SDK's DeepLink (the SDK cannot be reached here): a link a test builds
// from click-event fields and hands to AppsFlyerLib.deliverDeepLink.
package com.appsflyer.deeplink;

import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;
    private final boolean deferred;

    public DeepLink(JSONObject clickEvent, boolean deferred) {
        this.clickEvent = clickEvent != null ? clickEvent : new JSONObject();
        this.deferred = deferred;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public String getDeepLinkValue() {
        return getStringValue("deep_link_value");
    }

    public String getStringValue(String key) {
        return clickEvent.isNull(key) ? null : clickEvent.optString(key);
    }

    public JSONObject getClickEvent() {
        return clickEvent;
    }

    @Override
    public String toString() {
        return "DeepLink{deferred=" + deferred + ", clickEvent=" + clickEvent + "}";
    }
}
