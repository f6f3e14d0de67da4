/*
 * Connects the game to Firebase: a Google sign-in is turned into a Firebase sign-in, and purchases
 * and custom events are logged to Firebase Analytics. The constructor registers with
 * MainActivity's listener list, tags analytics with the device UDID and applies the stored GDPR
 * choice. TrySignIn either reports the cached user at once or launches the Google account picker
 * with request code 7. OnActivityResult exchanges the returned Google ID token for a Firebase
 * credential. Either way the game gets an "onFirebaseSignIn" message whose "result" is "complete"
 * or "error". mFirebaseUser is shared by TrySignIn, the sign-in callback and SignOut.
 */
package com.zalsaren.parfilthmsl;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.json.JSONObject;

public class FirebaseHelper
        implements
        MainActivity.IListener
{
    private static final String TAG = "NE-FBA";

    /**
     * Created lazily on the first sign-in result, so SignOut does nothing until OnActivityResult
     * has run at least once.
     */
    private FirebaseAuth mFirebaseAuth;
    /**
     * Set only after a successful credential sign-in and cleared by SignOut; while it is non-null,
     * TrySignIn skips the account picker.
     */
    private FirebaseUser mFirebaseUser;

    /**
     * Differs from GPGSHelper's 9001 and GoogleSignInHelper's 9002, so this listener reacts only
     * to the picker it launched itself.
     */
    private static final int RC_SIGN_IN = 7;

    private GoogleSignInClient mGoogleSignInClient;

    private FirebaseAnalytics mFirebaseAnalytics;

    FirebaseHelper() {
        NELog.d(TAG, "onStart");

       MainActivity activity = MainActivity.getInstance();

       String udid = MainActivity.getUDID();
       activity.mListeners.add(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.setUserId(udid);
        
        // SetGDPRAccept does nothing while mFirebaseAnalytics is null, so this call must stay
        // after the analytics instance is assigned.
        SetGDPRAccept(Callback.IsGDPRAccept());
    }
    
    protected void finalize() {
        MainActivity activity = MainActivity.getInstance();
        activity.mListeners.remove(this);
    }

    @Override
    public void OnStop() {
    }
    
    /**
     * The user fields are added only when a user is cached, so an early call still reports
     * "complete" but without an id. A JSON failure is only logged, and no message reaches the
     * game.
     */
    public void firebaseAuthWithGoogleSendUserInfo() {
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("source", "google");
            userInfo.put("result", "complete");

            if (mFirebaseUser != null) {
                userInfo.put("username", mFirebaseUser.getDisplayName());
                userInfo.put("id", mFirebaseUser.getUid());
                userInfo.put("email", mFirebaseUser.getEmail());
            }

            Callback.SendMessage("onFirebaseSignIn", userInfo);
        } catch (Exception ex) {
            NELog.e(TAG, "TrySignIn firebaseAuthWithGoogleSendUserInfo: " + ex.getMessage());
        }
    }

    public void firebaseAuthWithGoogleError() {
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("source", "google");
            userInfo.put("result", "error");
            Callback.SendMessage("onFirebaseSignIn", userInfo);
        } catch (Exception ex) {
            NELog.d(TAG, "TrySignIn firebaseAuthWithGoogleError: " + ex.getMessage());
        }
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to other listeners and are ignored here.
        if (requestCode == RC_SIGN_IN) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                try {
                    if (mFirebaseAuth == null) {
                        mFirebaseAuth = FirebaseAuth.getInstance();
                    }

                    // Throws ApiException when the picker was cancelled or failed; the inner catch
                    // reports this to the game as an error.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    NELog.d(TAG, "firebaseAuthWithGoogle:" + account.getId());

                    // The ID token exists because TrySignIn requested one with
                    // default_web_client_id; null is passed as the access token.
                    AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                    // Completes asynchronously on the activity, so OnActivityResult returns before
                    // the game is told the outcome.
                    mFirebaseAuth.signInWithCredential(credential)
                            .addOnCompleteListener(MainActivity.getInstance(), new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        NELog.d(TAG, "signInWithCredential:success");

                                        // Caching the user here lets a later TrySignIn reply
                                        // immediately without showing UI.
                                        mFirebaseUser = mFirebaseAuth.getCurrentUser();
                                        firebaseAuthWithGoogleSendUserInfo();
                                    } else {
                                        NELog.e(TAG, "signInWithCredential:failure " + task.getException().toString());
                                        firebaseAuthWithGoogleError();
                                    }
                                }
                            });
                } catch (ApiException e) {
                    NELog.e(TAG, "Google sign in failed " + e.toString());
                    firebaseAuthWithGoogleError();
                }
            }
            catch (Exception e) {
                // Other exceptions are reported to the game as a failed sign-in too.
                NELog.e(TAG, "onActivityResult:" + (e.getMessage() == null ? " failed!" : e.getMessage()));
                firebaseAuthWithGoogleError();
            }
        }
    }

    public void TrySignIn() {
        if (mFirebaseUser != null) {
            // Already logged
            // We must send callback with proper userInfo
            firebaseAuthWithGoogleSendUserInfo();
        } else {
            // Built once with an ID-token request and reused for every later sign-in.
            if (mGoogleSignInClient == null) {
                MainActivity activity = MainActivity.getInstance();

                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(activity.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();

                mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            }

            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The outcome returns through OnActivityResult with RC_SIGN_IN.
            MainActivity.getInstance().startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Only the Firebase session is cleared; mGoogleSignInClient keeps its own state.
     */
    public void SignOut() {
        if (mFirebaseAuth != null) {
            mFirebaseAuth.signOut();

            mFirebaseUser = null;
        }
    }

    /**
     * Reads the bundle keys "id", "orderId", "amount" and "currency". The float amount is widened
     * to double, so 0.99f is logged as about 0.9900000095.
     */
    public void OnPurchased(Bundle bundle) {
        try {
            String productID   = MainActivity.GetString(bundle, "id");
            String orderID     = MainActivity.GetString(bundle, "orderId");
            float  price       = MainActivity.GetFloat(bundle, "amount");
            String priceCode   = MainActivity.GetString(bundle, "currency");

            Bundle parameters = new Bundle();
            parameters.putString(FirebaseAnalytics.Param.CURRENCY, priceCode);
            parameters.putDouble(FirebaseAnalytics.Param.VALUE, price);
            parameters.putString(FirebaseAnalytics.Param.AFFILIATION, "GooglePlayMarket");
            parameters.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderID);
            parameters.putString(FirebaseAnalytics.Param.ITEM_ID, productID);

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, parameters);
        } catch (Exception e) {
            NELog.e(TAG, "onPurchased: " + (e.getMessage() == null ? "failed!" : e.getMessage()));
        }

    }

    /**
     * Passes the event straight to Firebase Analytics; any exception is logged instead of reaching
     * the caller.
     */
    public void LogCustomEvent(final String name, Bundle data) {
        try {
            mFirebaseAnalytics.logEvent(name, data);
        }
        catch (Exception e) {
            NELog.e(TAG, "logCustomEvent: " + (e.getMessage() == null ? "failed!" : e.getMessage()));
        }
    }

    /**
     * Turns Firebase Analytics collection on or off; it is safe to call before analytics exists,
     * because the null check skips it.
     */
    public void SetGDPRAccept(boolean bAccept) {
        if (mFirebaseAnalytics != null) 
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(bAccept);
    }
}
