// Stand-in for Firebase Auth's AuthResult (the auth service cannot be reached here): the result
// type of a successful sign-in Task; the project reads nothing from it.
package com.google.firebase.auth;

/**
 * Unlike the library's AuthResult, this has no getUser.
 */
public class AuthResult {
    AuthResult() {
    }
}
