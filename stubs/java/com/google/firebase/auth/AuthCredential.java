// Stand-in for Firebase Auth's AuthCredential (the auth service cannot be reached here): holds the
// test-set Google account whose id token it was made from, or null for any other token.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Lacks the library's getProvider and getSignInMethod.
 */
public class AuthCredential {
    final GoogleSignInAccount account;

    AuthCredential(GoogleSignInAccount account) {
        this.account = account;
    }
}
