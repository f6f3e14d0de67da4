/*
 * Tests GoogleSignInHelper against GoogleSignIn, whose test account is reset before each test, by
 * reading the JSON payloads logged under the internal sign-in event. SignIn opens a screen for a
 * result with request code 9002, which finishSignInScreen answers. SilentSignIn completes once the
 * main looper is idled. A successful sign-in sends an account object, and a failed one sends the
 * literal string null.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInHelperTest {
    private static final String EVENT = "Event_GoogleSignIn_Internal";

    private MainActivity activity;
    private GoogleSignInHelper helper;

    @Before
    public void setUp() {
        GoogleSignIn.reset();
        activity = GameHost.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Draining the launch's own requests leaves the helper's sign-in screen as the next
        // started activity, which finishSignInScreen reads.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the start's own permission request
        }
        helper = new GoogleSignInHelper();
    }

    /**
     * The arguments map one by one onto the JSON keys checked later: id, name, givenName,
     * familyName, email and avatar, followed by the ID token and the server auth code.
     */
    private static void setAccount() {
        GoogleSignIn.setTestAccount("g-1", "Ann Lee", "Ann", "Lee", "ann@example.org",
                Uri.parse("https://example.org/ann.png"), "id-token-1", "auth-code-1");
    }

    /** Answers the sign-in screen the helper opened (request code 9002). */
    private void finishSignInScreen() {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9002, screen.requestCode);
        // An empty RESULT_OK intent is enough, because the outcome comes from whether a test
        // account is set in GoogleSignIn.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInSendsTheAccountWithItsIdToken() throws Exception {
        setAccount();
        helper.SignIn("client-1", true);
        // Peeking rather than taking leaves the screen queued, so finishSignInScreen can still
        // take it.
        Intent screen = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The client ID passed to SignIn is expected to reach the screen's intent as the ID-token
        // client ID extra.
        assertEquals("client-1", screen.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN_CLIENT_ID));
        finishSignInScreen();

        JSONObject account = new JSONObject(GameHost.sent(EVENT).get(0));
        assertEquals("g-1", account.getString("id"));
        assertEquals("ann@example.org", account.getString("email"));
        assertEquals("Ann Lee", account.getString("name"));
        assertEquals("Ann", account.getString("givenName"));
        assertEquals("Lee", account.getString("familyName"));
        assertEquals("https://example.org/ann.png", account.getString("avatar"));
        assertEquals("id-token-1", account.getString("token"));
    }

    @Test
    public void silentSignInSendsTheAccountWithItsServerAuthCode() throws Exception {
        setAccount();
        helper.SilentSignIn("client-1", false);
        idle();

        assertEquals("auth-code-1", new JSONObject(GameHost.sent(EVENT).get(0)).getString("token"));
    }

    @Test
    public void failedSignInsSendNullAndNoClientIdAsksForNoToken() throws Exception {
        // The Play Games result on code 9001 is expected to send no event here, since only the two
        // failures below appear in the list.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null); // Play Games' own result
        helper.SignIn("", true); // no account: the screen is cancelled
        finishSignInScreen();
        helper.SilentSignIn("", true); // no account: sign-in required
        idle();
        assertEquals(Arrays.asList("null", "null"), GameHost.sent(EVENT));

        setAccount();
        helper.SilentSignIn("", true);
        idle();
        // With an account but an empty client ID, the third payload is an account with no token
        // key at all.
        assertFalse(new JSONObject(GameHost.sent(EVENT).get(2)).has("token"));
    }

    @Test
    public void aSilentResultIsDroppedWhileTheSignInScreenIsOpen() {
        setAccount();
        helper.SignIn("client-1", true);
        // This silent attempt runs while the screen is still open, and its result is expected to
        // be dropped, so nothing is sent yet.
        helper.SilentSignIn("client-1", true);
        idle();
        assertEquals(Collections.emptyList(), GameHost.sent(EVENT));

        finishSignInScreen();
        helper.SilentSignIn("client-1", true);
        idle();
        // Two events arrive, one from the answered screen and one from the later silent sign-in,
        // and none from the dropped attempt.
        assertEquals(2, GameHost.sent(EVENT).size());
    }

    @Test
    public void signOutMakesTheNextSilentSignInFail() {
        // A sign-out with nothing signed in must send nothing, because index 0 below must still be
        // the silent success.
        helper.SignOut(); // before any sign-in: nothing to do
        setAccount();
        helper.SilentSignIn("client-1", true);
        idle();
        helper.SignOut();
        helper.SilentSignIn("client-1", true);
        idle();

        // Index 1 comes from the silent attempt after the sign-out, which fails even though the
        // test account is still set.
        assertEquals("null", GameHost.sent(EVENT).get(1));
    }
}
