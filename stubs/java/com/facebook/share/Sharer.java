// Stand-in for the Facebook SDK's Sharer (the SDK cannot be reached here): the type of a share result.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
