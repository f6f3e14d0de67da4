/*
 * Signs the player into a Google account and passes the profile, and optionally a token, to the
 * game as "Event_GoogleSignIn_Internal". SignIn shows the account picker, with its result arriving
 * in OnActivityResult. SilentSignIn tries without UI and reports through a completion listener.
 * Both paths end in handleSignInResult, which sends null on any failure. The client is created by
 * the first call, and that call's arguments fix the token type for the lifetime of the object.
 */
package com.zalsaren.parfilthmsl;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class GoogleSignInHelper
		implements
		MainActivity.IListener
{
	private static final String TAG = "NE-GSH";
	/**
	 * Not GPGSHelper's REQUEST_SIGN_IN, so each helper handles only its own results.
	 */
	private static final int RC_SIGN_IN = 9002;
	private GoogleSignInClient mGoogleSignInClient;

	/**
	 * True while the interactive picker is open; it makes a concurrent silent result be dropped,
	 * so the game hears only the interactive outcome.
	 */
	private boolean mIsSignInRequested = false;

	GoogleSignInHelper() {
		NELog.d(TAG, "onStart");
		MainActivity activity = MainActivity.getInstance();
		activity.mListeners.add(this);
	}

	protected void finalize() {
		MainActivity activity = MainActivity.getInstance();
		activity.mListeners.remove(this);
	}

	@Override
	public void OnStop() {
	}

	/**
	 * -1 means no token, 1 means an ID token and 2 means a server auth code. It is set once, when
	 * the client is built.
	 */
	int token_usage = -1;

	/**
	 * getResult throws for a failed task, and the catch reports null, so the game receives exactly
	 * one message per call.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {

			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			if (account != null) {
				NELog.i(TAG, "GoogleSignInAccount:" + account.getId());

				JSONObject data = new JSONObject();
				data.put("id", account.getId());
				data.put("email", account.getEmail());
				data.put("name", account.getDisplayName());
				data.put("givenName", account.getGivenName());
				data.put("familyName", account.getFamilyName());

				Uri avatarUri = account.getPhotoUrl();

				if (avatarUri != null)
					data.put("avatar", avatarUri.toString());

				// The token is added only if the client was built with a non-empty client id.
				if (token_usage == 1)
					data.put("token", account.getIdToken());
				else if (token_usage == 2)
					data.put("token", account.getServerAuthCode());

				Callback.SendMessage("Event_GoogleSignIn_Internal", data);
			} else {
				NELog.e(TAG, "GoogleSignInAccount: null");

				Callback.SendMessage("Event_GoogleSignIn_Internal", null);
			}

		} catch (Exception e) {
			MainActivity.Catch(TAG, "handleSignInResult", e);

			Callback.SendMessage("Event_GoogleSignIn_Internal", null);
		}
	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			NELog.i(TAG, "OnActivityResult");
			// The Task returned from this call is always completed, no need to
			// attach
			// a listener.
			mIsSignInRequested = false;
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

	/**
	 * Later arguments are ignored once the client exists. For example, SilentSignIn("", true)
	 * followed by SignIn("abc", true) never yields a token.
	 */
	private GoogleSignInClient GetClient(String serviceClientId, boolean isIdToken) {
		if (mGoogleSignInClient == null) {
			NELog.i(TAG, "Create client");

			GoogleSignInOptions.Builder b = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail();

			// An empty id requests no token, which leaves token_usage at -1.
			if (!serviceClientId.isEmpty()) {
				if (isIdToken) {
					token_usage = 1;
					b.requestIdToken(serviceClientId);
				} else {
					token_usage = 2;
					b.requestServerAuthCode(serviceClientId);
				}
			}

			GoogleSignInOptions gso = b.build();

			mGoogleSignInClient = GoogleSignIn.getClient(MainActivity.getInstance(), gso);
		}

		return mGoogleSignInClient;
	}

	public void SilentSignIn(String serviceClientId, boolean isIdToken) {
		NELog.i(TAG, "SilentSignIn");
		Task<GoogleSignInAccount> task = GetClient(serviceClientId, isIdToken).silentSignIn();
		task.addOnCompleteListener(MainActivity.getInstance(), new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(Task<GoogleSignInAccount> task) {
				if (!mIsSignInRequested)
					handleSignInResult(task);
			}
		});
	}

	public void SignIn(String serviceClientId, boolean isIdToken) {
		NELog.i(TAG, "SignIn");

		mIsSignInRequested = true;
		Intent signInIntent = GetClient(serviceClientId, isIdToken).getSignInIntent();
		MainActivity.getInstance().startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * Neither the client nor token_usage is reset, so later calls keep the first call's token
	 * settings.
	 */
	public void SignOut() {
		if (mGoogleSignInClient != null) {
			NELog.i(TAG, "SignOut");
			mGoogleSignInClient.signOut();
		}
	}
}
