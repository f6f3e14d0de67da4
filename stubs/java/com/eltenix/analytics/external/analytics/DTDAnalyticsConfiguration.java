// Stand-in for the analytics SDK's configuration (the SDK cannot be reached here): keeps the user id and tracking status that were set.
package com.eltenix.analytics.external.analytics;

import com.eltenix.analytics.external.DTDLogLevel;
import com.eltenix.analytics.external.DTDTrackingStatus;

public class DTDAnalyticsConfiguration {
    private String userId = null;
    private DTDTrackingStatus trackingAvailability = null;

    public void setLogLevel(DTDLogLevel level) {
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setTrackingAvailability(DTDTrackingStatus status) {
        trackingAvailability = status;
    }

    public String getUserId() {
        return userId;
    }

    public DTDTrackingStatus getTrackingAvailability() {
        return trackingAvailability;
    }
}
