// Stand-in for the push SDK's message (the SDK cannot be reached here): built by a test and handed to
// DTDMessaging.deliverPushOpened.
package com.eltenix.push.external;

import java.util.HashMap;
import java.util.Map;

public class DTDPushMessage {
    private final Map<String, String> data;

    public DTDPushMessage(Map<String, String> data) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return new HashMap<>(data);
    }
}
