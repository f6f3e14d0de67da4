// Stand-in for the Facebook SDK's LoginResult (the SDK cannot be reached here): passed to
// onSuccess after a test-driven login.
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
