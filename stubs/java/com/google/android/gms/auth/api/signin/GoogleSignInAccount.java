// Stand-in for Google Sign-In's GoogleSignInAccount (the sign-in service cannot be reached here):
// only made by GoogleSignIn.setTestAccount, holding the values the test gave.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Keeps only the eight values a test passed and returns them unchanged, with none of the library
 * class's other members, such as getGrantedScopes.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String givenName;
    private final String familyName;
    private final String email;
    private final Uri photoUrl;
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String displayName, String givenName, String familyName,
                        String email, Uri photoUrl, String idToken, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
