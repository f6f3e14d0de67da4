// Stand-in for the push SDK's message (the SDK cannot be reached here): only the type that
// DTDPushListener.onPushNotificationOpened names.
package com.eltenix.push.external;

public class DTDPushMessage {
}
