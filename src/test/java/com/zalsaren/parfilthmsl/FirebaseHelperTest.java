/*
 * Robolectric tests of FirebaseHelper for analytics, consent, Google sign-in into Firebase Auth
 * and NELog's copy to Crashlytics. Sign-in opens a screen for result; the test answers it on the
 * shadow activity and drains the main looper, so the auth listeners run and report JSON to the
 * game as "onFirebaseSignIn". setUp resets the doubles and drains the activity's own start-up
 * requests before the helper is built. That way the next started activity is always the sign-in
 * screen.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperTest {
    /**
     * The report for a completed Google sign-in, built from the account setAccount installs.
     */
    private static final String SIGNED_IN =
            "{\"source\":\"google\",\"result\":\"complete\",\"username\":\"Ann\",\"id\":\"g-1\",\"email\":\"ann@example.org\"}";
    /**
     * Every failed sign-in is reported with this same body, with no details.
     */
    private static final String ERROR = "{\"source\":\"google\",\"result\":\"error\"}";

    private MainActivity activity;
    private FirebaseHelper helper;

    @Before
    public void setUp() {
        FirebaseAnalytics.reset();
        FirebaseAuth.reset();
        FirebaseCrashlytics.reset();
        GoogleSignIn.reset();
        activity = GameHost.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Start-up may open more than one screen for result, so the loop pops all of them.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the start's own permission request
        }
        helper = new FirebaseHelper();
    }

    /**
     * Only the id token varies between tests; a null token makes the Firebase step fail.
     */
    private static void setAccount(String idToken) {
        GoogleSignIn.setTestAccount("g-1", "Ann", "Ann", "Lee", "ann@example.org", null, idToken, "code-1");
    }

    /** Answers the sign-in screen the helper opened (request code 7) and runs the listeners. */
    private void finishSignInScreen() {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsAnalyticsForThePlayerWithCollectionFromConsent() {
        assertEquals(MainActivity.getUDID(), FirebaseAnalytics.userId);
        // No consent is set in this JVM, so analytics collection stays off.
        assertFalse(FirebaseAnalytics.collectionEnabled); // no consent given
    }

    @Test
    public void logCustomEventLogsTheEventWithItsBundle() {
        Bundle data = new Bundle();
        data.putString("level", "3");
        helper.LogCustomEvent("level_start", data);

        assertEquals("level_start", FirebaseAnalytics.events.get(0).name);
        assertEquals("3", FirebaseAnalytics.events.get(0).params.getString("level"));
    }

    @Test
    public void onPurchasedLogsAPurchaseEvent() {
        Bundle data = new Bundle();
        data.putString("id", "gems");
        data.putString("orderId", "GPA.1");
        data.putString("amount", "2.5");
        data.putString("currency", "EUR");
        helper.OnPurchased(data);

        FirebaseAnalytics.LoggedEvent event = FirebaseAnalytics.events.get(0);
        assertEquals(FirebaseAnalytics.Event.PURCHASE, event.name);
        assertEquals("EUR", event.params.getString(FirebaseAnalytics.Param.CURRENCY));
        assertEquals(2.5, event.params.getDouble(FirebaseAnalytics.Param.VALUE), 0);
        // The affiliation is fixed, and the id, orderId and amount fill the item, transaction and
        // value.
        assertEquals("GooglePlayMarket", event.params.getString(FirebaseAnalytics.Param.AFFILIATION));
        assertEquals("GPA.1", event.params.getString(FirebaseAnalytics.Param.TRANSACTION_ID));
        assertEquals("gems", event.params.getString(FirebaseAnalytics.Param.ITEM_ID));
    }

    @Test
    public void setGDPRAcceptSwitchesCollection() {
        helper.SetGDPRAccept(true);
        assertTrue(FirebaseAnalytics.collectionEnabled);
        helper.SetGDPRAccept(false);
        assertFalse(FirebaseAnalytics.collectionEnabled);
    }

    @Test
    public void trySignInSignsIntoFirebaseWithTheGoogleAccount() {
        setAccount("id-token-1");
        helper.TrySignIn();
        Intent screen = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The sign-in intent requests an id token for the configured web client id.
        assertEquals("standin-web-client-id", screen.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN_CLIENT_ID));
        finishSignInScreen();

        assertEquals(Collections.singletonList(SIGNED_IN), GameHost.sent("onFirebaseSignIn"));
        assertEquals("g-1", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void aSignedInUserIsResentWithoutTheScreenUntilSignOut() {
        setAccount("id-token-1");
        helper.TrySignIn();
        finishSignInScreen();
        helper.TrySignIn();
        // A user already signed in is reported again without opening the sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        helper.SignOut();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        helper.TrySignIn();
        finishSignInScreen();
        // Three sign-ins give three identical reports: the first, the repeat without a screen, and
        // the one after sign-out.
        assertEquals(Arrays.asList(SIGNED_IN, SIGNED_IN, SIGNED_IN), GameHost.sent("onFirebaseSignIn"));
    }

    @Test
    public void failedSignInsAreReportedAsErrorsAndOtherResultsIgnored() {
        // With no test account, the screen returns as cancelled, which is reported as an error.
        helper.TrySignIn(); // no account: the screen is cancelled
        finishSignInScreen();
        setAccount(null); // Firebase refuses an account without an id token
        helper.TrySignIn();
        finishSignInScreen();
        // Request code 9001 is not the sign-in code, so the helper ignores this result and sends
        // nothing.
        activity.onActivityResult(9001, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(ERROR, ERROR), GameHost.sent("onFirebaseSignIn"));
    }

    @Test
    public void nelogCopiesEveryLineToTheCrashLogWhileEnabled() {
        // Start-up logs through NELog too, so Crashlytics is reset here to keep only this test's
        // lines.
        FirebaseCrashlytics.reset();
        NELog.d("T", "one");
        NELog.i("T", "two");
        NELog.w("T", "three");
        NELog.e("T", "four");
        // While copying is disabled, "five" must not reach the crash log. The finally block
        // restores the static flag, so other tests still get their lines copied.
        NELog.FirebaseCrashlyticsLogEnabled = false;
        try {
            NELog.d("T", "five");
        } finally {
            NELog.FirebaseCrashlyticsLogEnabled = true;
        }

        // Each copied line has the form "[level letter] tag: message".
        assertEquals(Arrays.asList("[D] T: one", "[I] T: two", "[W] T: three", "[E] T: four"),
                FirebaseCrashlytics.logs);
    }
}
