// Stand-in for the push SDK's action button (the SDK cannot be reached here): only the type that
// DTDPushListener.onPushNotificationOpened names.
package com.eltenix.push.external;

public class DTDActionButton {
}
