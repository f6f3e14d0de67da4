/*
 * Bridges Facebook login, Graph API calls, sharing and friend finding to the app, reporting login,
 * graph and share outcomes as JSON messages through Callback.SendMessage. The constructor adds the
 * instance to MainActivity's listener list so activity results reach the shared CallbackManager,
 * which dispatches them to the login, share or friend-finder callbacks registered on it.
 * OnFBRequest builds each outgoing message. Expired access tokens count as absent throughout.
 */
package com.zalsaren.parfilthmsl;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookHelper implements MainActivity.IListener {
    public static String TAG = "NE-FBH";

    /**
     * Returns null both when no one is logged in and when the stored token has expired, so callers
     * never get an expired token.
     */
    public AccessToken getCurrentAccessToken() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        if (at != null && at.isExpired())
            at = null;
        return at;
    }

    @Override
    protected void finalize() {
        MainActivity.getInstance().mListeners.remove(this);
    }

    FacebookHelper() {
        MainActivity.getInstance().mListeners.add(this);
    }

    /**
     * Shared by the login, share and friend-finder flows; it fires their callbacks only when
     * OnActivityResult forwards results to it.
     */
    CallbackManager mCallbackManager = CallbackManager.Factory.create();

    private static class RequestCallback implements GraphRequest.Callback{
        public RequestCallback(){
            super();
        }
        /**
         * A null response sends the event with no data and no error; otherwise the response JSON
         * is sent, plus the Graph error's code and message when there is one.
         */
        public void onCompleted(GraphResponse response) {
            if (response == null) {
                OnFBRequest("Event_Android_FB_GraphCall", null, 0, "");
                return;
            }
            FacebookRequestError err = response.getError();
            if (err != null)
                OnFBRequest("Event_Android_FB_GraphCall", response.getJSONObject(),
                        err.getErrorCode(), err.getErrorMessage());
            else
                OnFBRequest("Event_Android_FB_GraphCall", response.getJSONObject(), 0, "");
        }
    }

    private static void OnFBRequest(String Event, JSONObject data, int error, String errorText) {
        try {
            JSONObject rp = new JSONObject();
            if (data != null)
                rp.put("data", data);
            // Code 0 with "" or null text adds no error object; a login cancel sends
            // {"error":{"code":1,"description":"cancelled"}}.
            if ((error != 0) || (!(errorText == null || errorText.isEmpty()))) {
                JSONObject rperror = new JSONObject();
                rperror.put("code", error);
                rperror.put("description", (errorText == null) ? "" : errorText);

                rp.put("error", rperror);
            }
            Callback.SendMessage(Event, rp);
        } catch (Exception e) {
            // A failure while building or sending is only logged, and no message goes out.
            MainActivity.Catch(TAG, "[ FB ] OnFBRequest " + Event, e);
        }

    }

    public boolean IsLogged() {
        return (getCurrentAccessToken() != null);
    }

    /**
     * Login outcomes use code 0 for success, 1 for cancel and 501 for error; shares use 2 and 502,
     * and share setup failures use 503 and 504, so listeners can tell the source by code.
     */
    public void Login() {
        try {
            // The callback is registered again on each call; results arrive only after
            // OnActivityResult hands the activity result to mCallbackManager.
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult data) {
                    NELog.d(TAG, "[ FB ] login success");
                    OnFBRequest("Event_Android_FB_Login", null, 0, "");
                }

                @Override
                public void onCancel() {
                    NELog.d(TAG, "[ FB ] login cancel");
                    OnFBRequest("Event_Android_FB_Login", null, 1, "cancelled");
                }

                @Override
                public void onError(FacebookException e) {
                    MainActivity.Catch(TAG, "[ FB ] login", e);
                    OnFBRequest("Event_Android_FB_Login", null, 501, MainActivity.GetMessage(e));
                }
            });

            LoginManager.getInstance().logInWithReadPermissions(
                    MainActivity.getInstance(),
                    Arrays.asList("public_profile", "user_friends"));
        } catch (Exception e) {
            MainActivity.Catch(TAG, "[ FB ] login", e);
        }
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            MainActivity.Catch(TAG, "[ FB ] onActivityResult", e);
        }
    }


    public void Logout() {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            MainActivity.Catch(TAG, "[ FB ] logout", e);
        }
    }

    /**
     * Any method other than exactly "POST", such as "post" or "DELETE", is sent as GET, and the
     * response is reported later by RequestCallback as Event_Android_FB_GraphCall. A null method
     * throws before the request exists and is only logged.
     */
    public void MakeGraphCall(String graphPath, Bundle params, String method) {
        try {
            GraphRequest request;
            request = new GraphRequest(
                    getCurrentAccessToken(),
                    graphPath,
                    params,
                    method.equals("POST") ?
                            HttpMethod.POST :
                            HttpMethod.GET,
                    new FacebookHelper.RequestCallback());
            request.executeAsync();
        } catch (Exception e) {
            MainActivity.Catch(TAG, "[ FB ] makeGraphCall", e);
        }
    }

    /**
     * Returns null when not logged in; otherwise the token's user id, falling back to the current
     * profile's id, or "" when there is no profile.
     */
    public String GetUserId() {
        AccessToken a = getCurrentAccessToken();
        if (a != null) {
            String s = a.getUserId();
            if (s != null && !s.isEmpty())
                return s;
            Profile p = Profile.getCurrentProfile();
            return (p == null) ? "" : p.getId();
        }
        return null;
    }

    public String GetUserToken() {
        AccessToken a = getCurrentAccessToken();
        return (a == null) ? null : a.getToken();
    }

    public String GetProfile(int imgSize) {
        try {
            AccessToken a = getCurrentAccessToken();
            Profile p = Profile.getCurrentProfile();
            JSONObject jp = new JSONObject();
            // The id falls back from token to profile and ends as "" rather than null; "logged"
            // shows only whether a live token exists.
            String s = (a == null) ? "" : a.getUserId();
            if (s == null || s.isEmpty())
                s = (p == null) ? "" : p.getId();
            s = (s == null || s.isEmpty()) ? "" : s;
            jp.put("logged", (a != null));
            jp.put("id", s);
            jp.put("token", GetUserToken());
            jp.put("name", (p == null) ? "" : p.getFirstName());
            jp.put("url", (p == null) ? "" : p.getProfilePictureUri(imgSize, imgSize));
            return jp.toString();
        } catch (Exception e) {
            MainActivity.Catch(TAG, "[ FB ] makeGraphCall", e);
        }
        return "";
    }

    /**
     * messageId is the event name for the result, so each share kind reports under its own event.
     * The dialog opens only if canShow reports true for photo content; otherwise nothing opens and
     * no event is sent.
     */
    public void Share(String messageId, ShareContent sc) {
        ShareDialog sd = new ShareDialog(MainActivity.getInstance());
        sd.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            public void onCancel() {
                OnFBRequest(messageId, null, 2, "cancelled");
            }

            public void onError(FacebookException error) {
                MainActivity.Catch(TAG, "[ FB ] share", error);
                OnFBRequest(messageId, null, 502, MainActivity.GetMessage(error));
            }

            public void onSuccess(Sharer.Result result) {
                // Code 0 with null text adds no error object, so a success sends an empty JSON
                // object.
                OnFBRequest(messageId, null, 0, null);
            }
        });
        if (ShareDialog.canShow(SharePhotoContent.class))
            sd.show(sc);

    }

    public void SharePhoto(Bundle data) {
        try {
            // A missing "source" array throws on source.length, and the catch reports it as code
            // 503 under the photo event.
            byte[] source = data.getByteArray("source");
            String imageUrl = data.getString("imageUrl");
            boolean isUG = data.getBoolean("userGenerated");

            SharePhoto sharePhoto = new SharePhoto.Builder()
                    .setImageUrl(Uri.parse(imageUrl))
                    .setBitmap(BitmapFactory.decodeByteArray(source, 0, source.length))
                    .setUserGenerated(isUG)
                    .build();

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(sharePhoto)
                    .build();

            Share("Event_Android_FB_SharePhoto", content);
        } catch (Exception e) {
            MainActivity.Catch(TAG, "[ FB ] sharePhoto", e);
            OnFBRequest("Event_Android_FB_SharePhoto", null, 503, MainActivity.GetMessage(e));
        }
    }

    public void ShareLink(Bundle data) {
        try {
            // Failures while building the link content are reported as code 504 under the link
            // event.
            String link = data.getString("link");

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .build();

            Share("Event_Android_FB_ShareLink", content);
        } catch (Exception e) {
            MainActivity.Catch(TAG, "[ FB ] shareLink", e);
            OnFBRequest("Event_Android_FB_ShareLink", null, 504, MainActivity.GetMessage(e));
        }
    }

    /**
     * Takes the GDPR choice but changes nothing in this class.
     */
    public void SetGDPRAccept(boolean availability) {
    }

    @Override
    public void OnStop() {

    }

    /**
     * Opens the friend finder through mCallbackManager like the other dialogs; its callbacks are
     * empty, so no event is sent for any result.
     */
    public void FindFriends() {
        MainActivity main = MainActivity.getInstance();
        FriendFinderDialog friendFinderDialog = new FriendFinderDialog(main);
        FacebookCallback<FriendFinderDialog.Result> fbCallback = new FacebookCallback<FriendFinderDialog.Result>() {
            @Override
            public void onSuccess(FriendFinderDialog.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        };
        friendFinderDialog.registerCallback(mCallbackManager, fbCallback);

        friendFinderDialog.show();
    }
}
