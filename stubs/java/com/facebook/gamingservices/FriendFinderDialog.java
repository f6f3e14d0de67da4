// Stand-in for the Facebook SDK's FriendFinderDialog (the SDK cannot be reached here): counts the
// times shown; when the activity result reaches the CallbackManager it reports onCancel.
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class FriendFinderDialog {
    public static class Result {
    }

    // Times show() was called.
    public static int shownCount;

    private CallbackManager callbackManager;
    private FacebookCallback<Result> callback;

    public FriendFinderDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void show() {
        shownCount++;
        if (callbackManager == null)
            return;
        // Always reports onCancel; the SDK opens the friend finder.
        callbackManager.setPending(CallbackManager.FRIEND_FINDER_REQUEST_CODE, callback::onCancel);
    }

    // Test hook: nothing recorded.
    public static void reset() {
        shownCount = 0;
    }
}
