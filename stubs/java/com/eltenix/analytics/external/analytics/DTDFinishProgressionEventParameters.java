// Stand-in for the analytics SDK's finish-progression parameters (the SDK cannot be reached here).
package com.eltenix.analytics.external.analytics;

import java.util.HashMap;
import java.util.Map;

public class DTDFinishProgressionEventParameters {
    private long duration = 0;
    private boolean successfulCompletion = false;
    private Map<String, Long> spent = null;
    private Map<String, Long> earned = null;

    public void setDuration(long value) {
        duration = value;
    }

    public void setSuccessfulCompletion(boolean value) {
        successfulCompletion = value;
    }

    public void setSpent(Map<String, Long> value) {
        spent = value == null ? null : new HashMap<>(value);
    }

    public void setEarned(Map<String, Long> value) {
        earned = value == null ? null : new HashMap<>(value);
    }

    public long getDuration() {
        return duration;
    }

    public boolean getSuccessfulCompletion() {
        return successfulCompletion;
    }

    public Map<String, Long> getSpent() {
        return spent;
    }

    public Map<String, Long> getEarned() {
        return earned;
    }
}
