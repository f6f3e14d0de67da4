// Stand-in for the Facebook SDK's ShareDialog (the SDK cannot be reached here): records each
// content shown; canShow is always true; when the activity result reaches the CallbackManager it
// reports onCancel, unless a test set a success or an error.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    // Contents shown so far, in order.
    public static final List<ShareContent> shown = new ArrayList<>();

    private static String successPostId;
    private static String errorMessage;

    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /**
     * Always true here; the SDK checks whether the app or web dialog can show this content.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void show(ShareContent content) {
        shown.add(content);
        if (callbackManager == null)
            return;
        FacebookCallback<Sharer.Result> cb = callback;
        callbackManager.setPending(CallbackManager.SHARE_REQUEST_CODE, () -> {
            if (errorMessage != null)
                cb.onError(new FacebookException(errorMessage));
            else if (successPostId != null)
                cb.onSuccess(new Sharer.Result());
            else
                cb.onCancel();
        });
    }

    // Test hook: the next shares succeed with this post id.
    public static void setShareSuccess(String postId) {
        successPostId = postId;
        errorMessage = null;
    }

    // Test hook: the next shares report onError with this message.
    public static void setShareError(String message) {
        errorMessage = message;
    }

    // Test hook: back to cancelled shares, nothing recorded.
    public static void reset() {
        shown.clear();
        successPostId = null;
        errorMessage = null;
    }
}
