/*
 * Manages the Google Play Games connection through a GoogleApiClient and reports the signed-in
 * state to the game as "Event_GooglePlay_LoggedStateChanged". The constructor auto-connects unless
 * one of two stored preferences blocks it: a declined sign-in or an explicit sign-out. A
 * connection result ends in onConnected or onConnectionFailed. A failure that has a resolution
 * starts a system activity with code 9001, and OnActivityResult then reconnects or disables
 * auto-connect. Achievement and player calls do nothing, or return empty strings, while
 * disconnected.
 */
package com.zalsaren.parfilthmsl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.json.JSONObject;

public class GPGSHelper
		implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		MainActivity.IListener
{
	private static final String TAG = "NE-GAH";
	private boolean isActive = false;
	private GoogleApiClient apiClient = null;
	/**
	 * Guards against starting a second resolution while one is in flight; cleared by the code-9001
	 * result or when resolution cannot proceed.
	 */
	private boolean isResolvingConnectionFailure = false;
	private boolean isSecondResolvingConnection = false;
	private static final int REQUEST_SIGN_IN = 9001;
	/**
	 * Preference key holding "true" after SignOut and "" after SignIn.
	 */
	private static final String USER_LOGOUT = "user_logout";
	/**
	 * Preference key holding "disabled" after a declined sign-in and "" after a successful
	 * connection.
	 */
	private static final String AUTO_CONNECT_KEY = "googleAutoConnectDisabled";
	
	GPGSHelper() {
		NELog.i(TAG, "onStart");

		MainActivity activity = MainActivity.getInstance();

		activity.mListeners.add(this);
		
		apiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.build();

		// An empty value means no declined sign-in has been stored.
		boolean autoConnectAllowed = MainActivity.readPreferences(AUTO_CONNECT_KEY).isEmpty();

		// True means the user has not signed out, since SignOut stores "true".
		boolean notSignedOut = MainActivity.readPreferences(USER_LOGOUT).isEmpty();

		if(!apiClient.isConnected() && autoConnectAllowed && notSignedOut) {
			NELog.d(TAG, "connect");
			
			apiClient.connect();
		}
	}

	protected void finalize() {
		MainActivity activity = MainActivity.getInstance();
		activity.mListeners.remove(this);
	}

	@Override
	public void OnStop() {
		// Only a live connection is dropped and reported, so repeated stops send one "logged":
		// false.
		if (apiClient.isConnected()) {
			NELog.i(TAG, "onStop: disconnect");

			apiClient.disconnect();

			onGooglePlayLoggedStateChanged(false);
		}
	}

	/**
	 * Static so it can report without an instance; sends {"logged": true|false}, and a JSON
	 * failure is only logged.
	 */
	static void onGooglePlayLoggedStateChanged(boolean logged) {
		try {
			JSONObject data = new JSONObject();
			data.put("logged", logged);
			Callback.SendMessage("Event_GooglePlay_LoggedStateChanged", data);
		}
		catch (Exception e) {
			NELog.e(TAG, "OnGooglePlayLoggedStateChanged: " + (e.getMessage() == null ? "failed!" : e.getMessage()));
		}
	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SIGN_IN) {
            // Cleared before the result is checked, so a later failure can start a new resolution.
            isResolvingConnectionFailure = false;
            if (resultCode == Activity.RESULT_OK) {
                NELog.i(TAG, "onActivityResult: OK");

                apiClient.connect();
            } else {
                NELog.i(TAG, "onActivityResult: FAIL");

                isActive = false;
				// Sign-in was not completed: disable auto-connect
				MainActivity.savePreferences(AUTO_CONNECT_KEY, "disabled");
            }
        }
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		NELog.i(TAG, "Connected");

		isActive = true;

		// Save enabled connection
		MainActivity.savePreferences(AUTO_CONNECT_KEY, "");

		onGooglePlayLoggedStateChanged(true);

		if (connectionHint != null) {
			NELog.d(TAG, "Connected bundle:" + connectionHint.toString());
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		NELog.i(TAG, "Connection suspended...");
	}
	
	public static void showAlert(Activity ctx, String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
		alertBuilder.setMessage(message);
		alertBuilder.setNeutralButton(android.R.string.ok, null);
		alertBuilder.create().show();
	}

	private void showError(ConnectionResult connectionResult) {
		int errorCode = connectionResult.getErrorCode();
		// Passing request code 9001 routes the dialog's outcome back to OnActivityResult; a null
		// dialog falls back to a plain alert.
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, MainActivity.getInstance(), REQUEST_SIGN_IN);

		if (dialog != null) {
			dialog.show();
		} else {
			showAlert(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.signin_other_error));
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        NELog.d(TAG, "Connection failed");

        // A failure that arrives while a resolution is pending is ignored, unless the fallback
        // reconnect is in progress.
        if (isResolvingConnectionFailure) {
            NELog.d(TAG, "Connection failed: already resolving");

            if (isSecondResolvingConnection)
            {
                NELog.d(TAG, "second not resolvable");
                showError(connectionResult);
            }

            return;
        }

        // Marks the start of a resolution.
        isResolvingConnectionFailure = true;
        isSecondResolvingConnection = false;
        NELog.d(TAG, "Connection failed: resolving");

        boolean bReconnect = false;
        boolean bNeedShowError = false;
        if (connectionResult.hasResolution()) {
            try {
                NELog.d(TAG, "result.startResolutionForResult");
                // On success the flow continues in OnActivityResult, and the guard stays set until
                // then.
                connectionResult.startResolutionForResult(MainActivity.getInstance(), REQUEST_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                bReconnect = true;
            }
        }
        else {
            bNeedShowError = true;
            NELog.d(TAG, "not resolvable");
        }

        // Resolution could not be started - reconnect a second time
        if (bReconnect) {
            NELog.d(TAG, "reconnect");
            apiClient.connect();
            isSecondResolvingConnection = true;
        }

        // No resolution available - show the error
        if (bNeedShowError)
        {
            showError(connectionResult);
        }

        // Cannot resolve the connection failure, the user need to sign in again.
        if (bReconnect || bNeedShowError) {
            isActive = false;
            isResolvingConnectionFailure = false;
            NELog.e(TAG, "Connection failed: cant resolve");
        }
	}

	void IncrementAchievement(String achievementId, int value) {
		NELog.d(TAG, "incrementAchievement: " + achievementId + ", " + value);

		if (apiClient.isConnected()) {
			// Zero or negative values are skipped before reaching the Games API.
			if (value > 0) {
				Games.Achievements.increment(apiClient, achievementId, value);
			}
		}
	}

	void UnlockAchievement(String achievementId) {
		NELog.d(TAG, "unlockAchievement: " + achievementId);
		if (apiClient.isConnected()) {
			Games.Achievements.unlock(apiClient, achievementId);
		}
	}
	
	void ShowAchievements() {
		NELog.i(TAG, "showAchievements");

		if (apiClient.isConnected()) {
			MainActivity activity = MainActivity.getInstance();
			// Request code 1001 is not handled by this class's OnActivityResult.
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 1001);
		}
	}

	boolean IsConnected() {
		NELog.d(TAG, "isConnected: " + apiClient.isConnected());

		return apiClient.isConnected();
	}

	String GetPlayerName() {
		NELog.d(TAG, "getPlayerName");

		// An empty string means not connected, which callers cannot tell apart from an empty
		// display name.
		if (apiClient.isConnected())
			return Games.Players.getCurrentPlayer(apiClient).getDisplayName();
		else
			return "";
	}

	String GetPlayerId() {
		NELog.d(TAG, "GetPlayerId");

		if (apiClient.isConnected())
			return Games.Players.getCurrentPlayer(apiClient).getPlayerId();
		else
			return "";
	}

	void SignIn() {
		NELog.i(TAG, "signIn");

		// Skipped while already connected or connecting, to avoid a duplicate connect; the logout
		// flag below is cleared in every case.
		if (!apiClient.isConnected() && !apiClient.isConnecting()) {
			// Start the sign-in flow
			apiClient.connect();
			// sign-in is async and the result will be provided via
			// onConnected/onConnectionFailed
			NELog.i(TAG, "signIn: OK");
		}
		MainActivity.savePreferences(USER_LOGOUT, "");
	}

	/**
	 * The logout flag is stored even when not connected, so the next construction will not
	 * auto-connect.
	 */
	void SignOut() {
		NELog.i(TAG, "signOut");
		if (apiClient.isConnected()) {
			Games.signOut(apiClient);
			apiClient.disconnect();
			isActive = false;
			NELog.i(TAG, "signOut: OK");

			onGooglePlayLoggedStateChanged(false);
		}
		MainActivity.savePreferences(USER_LOGOUT, "true");
	}

}
