/*
 * Logs each outgoing message and passes it to a native method, with the payload turned into a JSON
 * string, or null when there is none.
 */
package com.zalsaren.parfilthmsl;

import org.json.JSONObject;

class Callback {

    static String TAG = "NE_CBK";

    static native void NativeMediatorSendMessage(String action, String data);
    static native boolean IsGDPRAccept();

    public static void SendMessage(String action, JSONObject payload) {
        String data = payload == null ? null : payload.toString();
        NELog.d(TAG, action + ": " + data);
        NativeMediatorSendMessage(action, data);
    }
}
