// Stand-in for the Facebook SDK's LoginManager (the SDK cannot be reached here): records each
// login request; when the activity result reaches the CallbackManager it reports onCancel, unless
// a test set a user (success: current token and profile are set) or an error.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    // Permissions asked for by each login call, in order.
    public static final List<List<String>> requestedPermissions = new ArrayList<>();

    private static String userId;
    private static String token;
    private static String firstName;
    private static String errorMessage;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions.add(new ArrayList<>(permissions));
        // Without a registered CallbackManager no result is ever delivered, where the SDK opens
        // its login screen.
        if (callbackManager == null)
            return;
        FacebookCallback<LoginResult> cb = callback;
        callbackManager.setPending(CallbackManager.LOGIN_REQUEST_CODE, () -> deliver(cb));
    }

    private static void deliver(FacebookCallback<LoginResult> cb) {
        if (errorMessage != null) {
            cb.onError(new FacebookException(errorMessage));
        } else if (userId != null) {
            // This token never expires, unlike the SDK's, which carries its expiry date.
            AccessToken.setCurrentAccessToken(new AccessToken(token, userId, false));
            Profile.setCurrentProfile(new Profile(userId, firstName));
            cb.onSuccess(new LoginResult());
        } else {
            cb.onCancel();
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    // Test hook: the next logins succeed as this user.
    public static void setLoginUser(String userId, String token, String firstName) {
        LoginManager.userId = userId;
        LoginManager.token = token;
        LoginManager.firstName = firstName;
        errorMessage = null;
    }

    // Test hook: the next logins report onError with this message.
    public static void setLoginError(String message) {
        errorMessage = message;
    }

    // Test hook: back to nothing logged in, logins cancelled, nothing recorded.
    public static void reset() {
        requestedPermissions.clear();
        userId = null;
        token = null;
        firstName = null;
        errorMessage = null;
        instance.callbackManager = null;
        instance.callback = null;
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
