/*
 * Robolectric tests of FacebookHelper against the com.facebook doubles. A Login or Share call
 * opens the SDK screen, and the test then completes it by handing MainActivity an activity result
 * with the matching CallbackManager request code. The helper answers the game through GameHost:
 * "{}" on success, or an error JSON with a numeric code and description. That output is read back
 * with GameHost.sent. setUp resets every double before the host and helper are built.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    private MainActivity activity;
    private FacebookHelper helper;

    @Before
    public void setUp() {
        LoginManager.reset();
        GraphRequest.reset();
        ShareDialog.reset();
        FriendFinderDialog.reset();
        activity = GameHost.start();
        helper = new FacebookHelper();
    }

    /** The Facebook activity returns its result to MainActivity. */
    private void result(int requestCode) {
        // The result intent is null because the doubles decide success, cancel or error from what
        // the test set up beforehand.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, null);
    }

    @Test
    public void loginThenLogout() throws Exception {
        // Sets the user the next login will produce; with no user set, login ends as cancelled.
        LoginManager.setLoginUser("u-7", "tok-7", "Ann");
        helper.Login();
        result(CallbackManager.LOGIN_REQUEST_CODE);

        // Login asks once, for exactly these two permissions.
        assertEquals(Arrays.asList(Arrays.asList("public_profile", "user_friends")),
                LoginManager.requestedPermissions);
        assertEquals(Arrays.asList("{}"), GameHost.sent("Event_Android_FB_Login"));
        assertTrue(helper.IsLogged());
        assertEquals("u-7", helper.GetUserId());
        assertEquals("tok-7", helper.GetUserToken());
        JSONObject profile = new JSONObject(helper.GetProfile(50));
        assertEquals("true u-7 tok-7 Ann", profile.get("logged") + " " + profile.get("id") + " "
                + profile.get("token") + " " + profile.get("name"));
        // The size passed to GetProfile becomes the picture URL's width parameter.
        assertEquals("50", Uri.parse(profile.getString("url")).getQueryParameter("width"));

        helper.Logout();
        assertFalse(helper.IsLogged());
        assertNull(helper.GetUserId());
        assertNull(helper.GetUserToken());
        // Once logged out, the profile keeps its keys with empty strings, and the token key is
        // left out.
        assertEquals("{\"logged\":false,\"id\":\"\",\"name\":\"\",\"url\":\"\"}", helper.GetProfile(50));
    }

    @Test
    public void loginCancelAndErrorCodes() {
        helper.Login();
        result(CallbackManager.LOGIN_REQUEST_CODE);
        LoginManager.setLoginError("boom");
        helper.Login();
        result(CallbackManager.LOGIN_REQUEST_CODE);

        assertEquals(Arrays.asList(
                "{\"error\":{\"code\":1,\"description\":\"cancelled\"}}",
                "{\"error\":{\"code\":501,\"description\":\"boom\"}}"),
                GameHost.sent("Event_Android_FB_Login"));
        assertFalse(helper.IsLogged());
    }

    @Test
    public void tokenRules() throws Exception {
        // An expired token counts as logged out.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "u-1", true));
        // An expired token counts as logged out, and no token string is returned for it.
        assertFalse(helper.IsLogged());
        assertNull(helper.GetUserToken());
        // A token without a user id takes the profile's id.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "", false));
        Profile.setCurrentProfile(new Profile("p-9", "Bo"));
        // When the token's user id is empty, the profile's id is used instead.
        assertEquals("p-9", helper.GetUserId());
        assertEquals("p-9", new JSONObject(helper.GetProfile(8)).getString("id"));
    }

    @Test
    public void graphCallAnswersOrReportsTheError() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "u-1", false));
        GraphRequest.setAnswer("me/friends", new JSONObject().put("n", 3));
        Bundle params = new Bundle();
        params.putString("fields", "id");

        helper.MakeGraphCall("me/friends", params, "POST");
        helper.MakeGraphCall("me/scores", new Bundle(), "GET");
        // Graph responses come back through the main looper, so it is drained before the requests
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        GraphRequest first = GraphRequest.requests.get(0);
        assertEquals("me/friends", first.graphPath);
        assertEquals(HttpMethod.POST, first.httpMethod);
        assertEquals("id", first.parameters.getString("fields"));
        assertEquals("tok", first.accessToken.getToken());
        // The method string "GET" or "POST" becomes the matching HttpMethod.
        assertEquals(HttpMethod.GET, GraphRequest.requests.get(1).httpMethod);
        assertEquals(Arrays.asList("{\"data\":{\"n\":3}}",
                "{\"error\":{\"code\":-1,\"description\":\"no network: the service cannot be reached\"}}"),
                GameHost.sent("Event_Android_FB_GraphCall"));
    }

    @Test
    public void sharePhotoAndLink() {
        // A real 2x2 PNG is used, so the helper must decode the "source" bytes into a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bundle photo = new Bundle();
        photo.putByteArray("source", png.toByteArray());
        photo.putString("imageUrl", "https://example.org/a.png");
        photo.putBoolean("userGenerated", true);
        Bundle link = new Bundle();
        link.putString("link", "https://example.org/game");

        ShareDialog.setShareSuccess("post-1");
        helper.SharePhoto(photo);
        result(CallbackManager.SHARE_REQUEST_CODE);
        helper.ShareLink(link);
        result(CallbackManager.SHARE_REQUEST_CODE);

        SharePhoto shared = ((SharePhotoContent) ShareDialog.shown.get(0)).photos.get(0);
        assertEquals("https://example.org/a.png", shared.imageUrl.toString());
        // The width of 2 proves the shared photo was decoded from the bytes, not only taken from
        // its URL.
        assertEquals(2, shared.bitmap.getWidth());
        assertTrue(shared.userGenerated);
        assertEquals("https://example.org/game",
                ((ShareLinkContent) ShareDialog.shown.get(1)).contentUrl.toString());
        assertEquals(Arrays.asList("{}"), GameHost.sent("Event_Android_FB_SharePhoto"));
        assertEquals(Arrays.asList("{}"), GameHost.sent("Event_Android_FB_ShareLink"));
    }

    @Test
    public void shareCancelErrorAndBadBundleCodes() {
        Bundle link = new Bundle();
        link.putString("link", "https://example.org/game");
        helper.ShareLink(link);
        result(CallbackManager.SHARE_REQUEST_CODE);
        ShareDialog.setShareError("denied");
        helper.ShareLink(link);
        result(CallbackManager.SHARE_REQUEST_CODE);
        helper.ShareLink(new Bundle());
        helper.SharePhoto(new Bundle());

        // The two bad bundles never reach a dialog, so only the first two shares were shown.
        assertEquals(2, ShareDialog.shown.size());
        assertEquals(Arrays.asList(
                "{\"error\":{\"code\":2,\"description\":\"cancelled\"}}",
                "{\"error\":{\"code\":502,\"description\":\"denied\"}}"),
                GameHost.sent("Event_Android_FB_ShareLink").subList(0, 2));
        // A link bundle with no "link" reports code 504, and an empty photo bundle reports 503.
        assertTrue(GameHost.sent("Event_Android_FB_ShareLink").get(2).contains("\"code\":504"));
        assertTrue(GameHost.sent("Event_Android_FB_SharePhoto").get(0).contains("\"code\":503"));
    }

    @Test
    public void findFriendsShowsTheDialog() {
        helper.FindFriends();
        assertEquals(1, FriendFinderDialog.shownCount);
        // The friend finder registers a pending callback under its own request code, so a later
        // result can be routed to it.
        assertTrue(helper.mCallbackManager.pending.containsKey(CallbackManager.FRIEND_FINDER_REQUEST_CODE));
    }
}
