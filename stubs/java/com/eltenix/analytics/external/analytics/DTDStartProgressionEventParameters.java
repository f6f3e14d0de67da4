// Stand-in for the analytics SDK's start-progression parameters (the SDK cannot be reached here).
// The project assigns the field b_4 directly.
package com.eltenix.analytics.external.analytics;

public class DTDStartProgressionEventParameters {
    public String b_4 = null;
}
