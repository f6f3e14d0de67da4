// Stand-in for the analytics SDK's currency accrual type (the SDK cannot be reached here).
package com.eltenix.analytics.external.analytics;

public enum DTDAccrualType {
    Earned,
    Bought
}
