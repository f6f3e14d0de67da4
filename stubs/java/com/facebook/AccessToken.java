// Stand-in for the Facebook SDK's AccessToken (the SDK cannot be reached here): holds the current
// token, which is null (not signed in) unless a test or a test-driven login set one.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final boolean expired;

    public AccessToken(String token, String userId, boolean expired) {
        this.token = token;
        this.userId = userId;
        this.expired = expired;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    // Test hook (also used by LoginManager): set or clear (null) the current token.
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /**
     * A fixed flag; the SDK checks the expiry date.
     */
    public boolean isExpired() {
        return expired;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
