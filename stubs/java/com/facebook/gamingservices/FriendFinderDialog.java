// Stand-in for the Facebook SDK's FriendFinderDialog (the SDK cannot be reached here): counts the
// times shown; when the activity result reaches the CallbackManager it reports onCancel, unless a
// test set a success or an error.
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class FriendFinderDialog {
    public static class Result {
        Result() {
        }
    }

    // Times show() was called.
    public static int shownCount;

    private static boolean success;
    private static String errorMessage;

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
        FacebookCallback<Result> cb = callback;
        callbackManager.setPending(CallbackManager.FRIEND_FINDER_REQUEST_CODE, () -> {
            if (errorMessage != null)
                cb.onError(new FacebookException(errorMessage));
            else if (success)
                cb.onSuccess(new Result());
            else
                cb.onCancel();
        });
    }

    // Test hook: the next dialogs report onSuccess.
    public static void setSuccess() {
        success = true;
        errorMessage = null;
    }

    // Test hook: the next dialogs report onError with this message.
    public static void setError(String message) {
        errorMessage = message;
    }

    // Test hook: back to cancelled dialogs, nothing recorded.
    public static void reset() {
        shownCount = 0;
        success = false;
        errorMessage = null;
    }
}
