// Stand-in for Google Sign-In's GoogleSignInClient (the sign-in service cannot be reached here):
// the sign-in Intent carries the requested options as extras; silent sign-in fails with
// SIGN_IN_REQUIRED unless a test set an account; signOut clears that account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String SIGN_IN_ACTION = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_ID_TOKEN_CLIENT_ID = "idTokenClientId";
    private static final String EXTRA_SERVER_AUTH_CODE_CLIENT_ID = "serverAuthCodeClientId";
    private static final String EXTRA_REQUEST_EMAIL = "requestEmail";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * Carries the options as plain extras for tests; the real intent opens the sign-in screen.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(SIGN_IN_ACTION);
        intent.putExtra(EXTRA_ID_TOKEN_CLIENT_ID, options.idTokenClientId);
        intent.putExtra(EXTRA_SERVER_AUTH_CODE_CLIENT_ID, options.serverAuthCodeClientId);
        intent.putExtra(EXTRA_REQUEST_EMAIL, options.email);
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getTestAccount();
        if (account == null) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "sign-in required")));
        }
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.reset();
        return Tasks.forResult(null);
    }
}
