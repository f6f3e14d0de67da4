// Stand-in for the push SDK's action button (the SDK cannot be reached here): built by a test and
// handed to DTDMessaging.deliverPushOpened.
package com.eltenix.push.external;

public class DTDActionButton {
    private final String id;

    public DTDActionButton(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
