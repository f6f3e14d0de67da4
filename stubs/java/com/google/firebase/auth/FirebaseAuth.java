// Stand-in for Firebase Auth (the auth service cannot be reached here): signInWithCredential only
// succeeds for a credential made from the id token of an account a test set; otherwise the Task
// fails. The signed-in user is kept in a static field until signOut or reset.
package com.google.firebase.auth;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static FirebaseUser currentUser = null;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // A null credential gives a failed Task here; the library throws NullPointerException.
        if (credential == null || credential.account == null) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "credential not accepted")));
        }
        currentUser = new FirebaseUser(credential.account.getId(),
                credential.account.getDisplayName(), credential.account.getEmail());
        return Tasks.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    // Test hook: sign the user out.
    public static void reset() {
        currentUser = null;
    }
}
