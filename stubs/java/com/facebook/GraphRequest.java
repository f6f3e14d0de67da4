// Stand-in for the Facebook SDK's GraphRequest (the SDK cannot be reached here): records each
// request executed, and answers on the main thread with a "no network" error unless a test set a
// JSON answer for that graph path.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    // Requests executed so far, in order.
    public static final List<GraphRequest> requests = new ArrayList<>();
    // Answers set by tests, by graph path.
    private static final Map<String, JSONObject> answers = new HashMap<>();

    public final AccessToken accessToken;
    public final String graphPath;
    public final Bundle parameters;
    public final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        requests.add(this);
        JSONObject answer = answers.get(graphPath);
        // Never contacts the service: a path with no test answer always gets the no-network error,
        // where the SDK sends the request.
        GraphResponse response = (answer != null)
                ? new GraphResponse(answer, null)
                : new GraphResponse(null, new FacebookRequestError(
                        FacebookRequestError.NO_NETWORK_CODE, FacebookRequestError.NO_NETWORK_MESSAGE));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null)
                callback.onCompleted(response);
        });
    }

    // Test hook: answer requests for graphPath with json.
    public static void setAnswer(String graphPath, JSONObject json) {
        answers.put(graphPath, json);
    }

    // Test hook: forget recorded requests and set answers.
    public static void reset() {
        requests.clear();
        answers.clear();
    }
}
