// Stand-in for the analytics SDK's custom event parameters (the SDK cannot be reached here).
package com.eltenix.analytics.external.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class DTDCustomEventParameters {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DTDCustomEventParameters add(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, Object> getValues() {
        return new LinkedHashMap<>(values);
    }
}
