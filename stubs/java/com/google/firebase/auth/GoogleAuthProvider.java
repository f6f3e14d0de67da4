// Stand-in for Firebase Auth's GoogleAuthProvider (the auth service cannot be reached here): makes a
// credential; it is tied to an account only when the id token is the one of the account a test set
// through GoogleSignIn.setTestAccount.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleAuthProvider {
    /**
     * accessToken is ignored here; the library accepts it in place of an id token.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        GoogleSignInAccount account = GoogleSignIn.getTestAccount();
        if (account == null || idToken == null || !idToken.equals(account.getIdToken())) {
            account = null;
        }
        return new AuthCredential(account);
    }
}
