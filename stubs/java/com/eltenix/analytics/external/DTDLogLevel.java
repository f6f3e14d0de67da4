// Stand-in for the analytics SDK's log level (the SDK cannot be reached here).
package com.eltenix.analytics.external;

public enum DTDLogLevel {
    Error
}
