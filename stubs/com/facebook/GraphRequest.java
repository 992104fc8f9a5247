// Stand-in for the Facebook SDK's com.facebook.GraphRequest: the "me" path, answered from the
// user the access token was issued to.
package com.facebook;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Graph "me" request: it gives the token user's id and the requested fields among name, email
 * and picture.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private Bundle parameters = new Bundle();
    private Callback callback;

    private GraphRequest(AccessToken accessToken, Callback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Runs the request and gives its response to the callback. */
    void run() {
        GraphResponse response = execute();
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(190, "Invalid OAuth access token."));
        }
        String fields = parameters.getString("fields", "");
        List<String> wanted = Arrays.asList(fields.split(","));
        try {
            JSONObject me = new JSONObject().put("id", accessToken.userId);
            if (wanted.contains("name")) {
                me.put("name", accessToken.name);
            }
            if (wanted.contains("email") && accessToken.email != null) {
                me.put("email", accessToken.email);
            }
            for (String field : wanted) {
                if (field.startsWith("picture")) {
                    String url = "https://graph.facebook.example/" + accessToken.userId + "/picture?" + field;
                    me.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
                }
            }
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(1, e.getMessage()));
        }
    }
}
