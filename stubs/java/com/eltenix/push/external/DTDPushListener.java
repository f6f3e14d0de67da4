// Stand-in for the push SDK's listener (the SDK cannot be reached here).
package com.eltenix.push.external;

import java.util.Map;

public interface DTDPushListener {
    void onPushServiceRegistrationSuccessful(String deviceID);

    void onPushNotificationReceived(Map<String, String> data);

    void onPushNotificationOpened(DTDPushMessage pushMessage, DTDActionButton actionButton);

    void onPushServiceRegistrationFailed(String errorMessage);
}
