// Stand-in for the analytics SDK's tracking status (the SDK cannot be reached here).
package com.eltenix.analytics.external;

public enum DTDTrackingStatus {
    Enable,
    Disable
}
