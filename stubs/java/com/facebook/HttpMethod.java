// Stand-in for the Facebook SDK's HttpMethod (the SDK cannot be reached here).
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
