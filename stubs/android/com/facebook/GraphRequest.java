// Stand-in for the Facebook SDK's GraphRequest (friends part): "me/friends" answers the friends
// of the token's user who also use the app. The friends are the ones the player gave with the
// Facebook login answer (see login.LoginManager), recorded here for the process.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    /** Stand-in only: user id -> friend ids that use the app. */
    private static final Map<String, List<String>> FRIENDS = new ConcurrentHashMap<>();

    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** Stand-in only: the login stand-in records the friends given with the login answer. */
    public static void recordFriends(String userId, List<String> friendIds) {
        FRIENDS.put(userId, friendIds);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** Answers on the main thread, as the real request's callback does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(friends(), new GraphResponse());
            }
        });
    }

    private JSONArray friends() {
        if (accessToken == null || accessToken.isExpired()) {
            return null;
        }
        JSONArray data = new JSONArray();
        List<String> ids = FRIENDS.get(accessToken.getUserId());
        if (ids != null) {
            try {
                for (String id : ids) {
                    data.put(new JSONObject().put("id", id));
                }
            } catch (JSONException e) {
                return null;
            }
        }
        return data;
    }
}
