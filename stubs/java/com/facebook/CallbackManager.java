// Stand-in for the Facebook SDK's CallbackManager (the SDK cannot be reached here): keeps the
// results waiting for an activity result, keyed by request code, and delivers one when
// onActivityResult gets that code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final int SHARE_REQUEST_CODE = 0xFB02;
    public static final int FRIEND_FINDER_REQUEST_CODE = 0xFB03;

    // Waiting deliveries, by request code; public so tests can see what is waiting.
    public final Map<Integer, Runnable> pending = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    // Used by the login/share stand-ins: run deliver when the result for requestCode arrives.
    public void setPending(int requestCode, Runnable deliver) {
        pending.put(requestCode, deliver);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each delivery runs once; the SDK keeps registered callbacks for later results.
        Runnable deliver = pending.remove(requestCode);
        if (deliver == null)
            return false;
        deliver.run();
        return true;
    }
}
