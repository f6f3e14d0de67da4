// Stand-in for Google Sign-In's GoogleSignIn (the sign-in service cannot be reached here): the
// result of the sign-in screen is a failed Task (status SIGN_IN_CANCELLED) unless a test set an
// account with setTestAccount.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount testAccount = null;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Ignores data; the real one reads the result from the intent's extras.
        if (testAccount == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign-in cancelled")));
        }
        return Tasks.forResult(testAccount);
    }

    // Test hook: the account the next sign-in (interactive or silent) gives; returns it.
    public static GoogleSignInAccount setTestAccount(String id, String displayName, String givenName,
                                                     String familyName, String email, Uri photoUrl,
                                                     String idToken, String serverAuthCode) {
        testAccount = new GoogleSignInAccount(id, displayName, givenName, familyName, email, photoUrl,
                idToken, serverAuthCode);
        return testAccount;
    }

    // Test hook: the account a test set, or null (also null after signOut).
    public static GoogleSignInAccount getTestAccount() {
        return testAccount;
    }

    // Test hook: no account; every sign-in fails again.
    public static void reset() {
        testAccount = null;
    }
}
