// Stand-in for the Facebook SDK's Graph API request (plain stand-in, not the real library): the "me"
// request, answered on the main looper from the account the token was granted for (id and the asked
// fields it has); a token that is no longer the current one is refused.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** executeAsync. */
    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = AccessToken.n();
                // A token that is still valid but no longer the current one is refused here, while
                // the Graph API checks only the token itself on its server.
                if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken()) || accessToken.k()) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Error validating access token")));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    me.put("id", accessToken.j());
                    String fields = parameters.getString("fields", "");
                    // Of the asked fields, only email is answered, and other fields such as name
                    // are left out.
                    if (fields.contains("email") && accessToken.getEmail() != null) {
                        me.put("email", accessToken.getEmail());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}
