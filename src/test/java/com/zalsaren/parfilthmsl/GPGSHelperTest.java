/*
 * Tests GPGSHelper with MainActivity started through GameHost, after resetting the static state of
 * Games and GooglePlayServicesUtil. A helper tries to connect when it is constructed, and the test
 * must idle the main looper before IsConnected reflects the result. Each change in the logged
 * state is read back as a JSON payload under the LOGGED action, so the tests check both the
 * connection flag and the order of messages sent to the engine. A sign-out or a cancelled sign-in
 * is expected to stop helpers made later from connecting on their own until a sign-in succeeds.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GPGSHelperTest {
    private static final String LOGGED = "Event_GooglePlay_LoggedStateChanged";
    private MainActivity activity;

    @Before
    public void setUp() {
        // The tests read static fields of these classes, such as the achievement records,
        // signOutCount and errorDialogRequests, so both are reset before every test.
        Games.reset();
        GooglePlayServicesUtil.reset();
        activity = GameHost.start();
        // Forget the permission requests made at start.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
    }

    /**
     * The test player has to be set before construction so the connection attempt succeeds; the
     * idle lets that attempt finish before the caller checks IsConnected.
     */
    private static GPGSHelper connectedHelper() {
        Games.setTestPlayer("p-1", "Ann");
        GPGSHelper helper = new GPGSHelper();
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    @Test
    public void connectsAtStartAndReportsLoggedOutOnStop() {
        GPGSHelper helper = connectedHelper();
        assertTrue(helper.IsConnected());
        // Exactly one logged-true payload is expected after connecting, so a duplicate report
        // would fail here.
        assertEquals(Collections.singletonList("{\"logged\":true}"), GameHost.sent(LOGGED));

        // Stopping the activity is expected to disconnect the helper and append logged-false after
        // the earlier logged-true.
        activity.onStop();

        assertFalse(helper.IsConnected());
        assertEquals(Arrays.asList("{\"logged\":true}", "{\"logged\":false}"), GameHost.sent(LOGGED));
    }

    @Test
    public void achievementsAndPlayerGoToPlayGamesWhileConnected() {
        GPGSHelper helper = connectedHelper();

        // The increments of 2 and 3 add up to 5. The recorded total stays 5 rather than 1, so the
        // calls with 0 and -4 are expected to be ignored.
        helper.IncrementAchievement("a1", 2);
        helper.IncrementAchievement("a1", 3);
        helper.IncrementAchievement("a1", 0);
        helper.IncrementAchievement("a1", -4);
        helper.UnlockAchievement("u1");
        helper.ShowAchievements();

        assertEquals(Integer.valueOf(5), Games.incrementedAchievements.get("a1"));
        assertEquals(Collections.singleton("u1"), Games.unlockedAchievements);
        // ShowAchievements is expected to start the achievements screen for a result, identified
        // by its intent action.
        assertEquals(Games.SHOW_ACHIEVEMENTS_ACTION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("Ann", helper.GetPlayerName());
        assertEquals("p-1", helper.GetPlayerId());
    }

    @Test
    public void signOutStopsLaterAutoConnectUntilSignIn() {
        GPGSHelper helper = connectedHelper();

        helper.SignOut();
        assertEquals(1, Games.signOutCount);
        // Index 1 is the sign-out's payload, because index 0 is the logged-true sent on
        // connecting.
        assertEquals("{\"logged\":false}", GameHost.sent(LOGGED).get(1));
        // Not connected: achievements are not sent, player is "".
        helper.IncrementAchievement("a1", 1);
        helper.UnlockAchievement("u1");
        helper.ShowAchievements();
        assertTrue(Games.incrementedAchievements.isEmpty() && Games.unlockedAchievements.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", helper.GetPlayerName());
        assertEquals("", helper.GetPlayerId());

        // The new helper stands for a later launch. After a sign-out it must stay disconnected
        // even though the test player is still set.
        GPGSHelper nextLaunch = new GPGSHelper();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nextLaunch.IsConnected());

        // An explicit SignIn connects and lifts the block, so the third payload is logged-true and
        // a helper made afterwards connects on its own.
        nextLaunch.SignIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextLaunch.IsConnected());
        assertEquals("{\"logged\":true}", GameHost.sent(LOGGED).get(2));
        GPGSHelper launchAfterSignIn = new GPGSHelper();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launchAfterSignIn.IsConnected());
    }

    @Test
    public void failedSignInShowsErrorAndDisablesAutoConnect() {
        // No test player is set, so the connection fails with SIGN_IN_REQUIRED. Nothing is logged,
        // one error dialog request is recorded, and an alert shows the generic sign-in error text.
        new GPGSHelper();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GameHost.sent(LOGGED).isEmpty());
        assertEquals(Collections.singletonList(ConnectionResult.SIGN_IN_REQUIRED),
                GooglePlayServicesUtil.errorDialogRequests);
        assertEquals(activity.getString(R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A cancelled result for request code 9001 keeps automatic connection off, so the next
        // helper stays disconnected even with a player now set.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        Games.setTestPlayer("p-1", "Ann");
        GPGSHelper nextLaunch = new GPGSHelper();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nextLaunch.IsConnected());

        // A sign-in the player accepts connects again.
        activity.onActivityResult(9001, Activity.RESULT_OK, null);
        // The helper built earlier connects only after the looper runs the work queued by the
        // accepted result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextLaunch.IsConnected());
    }
}
