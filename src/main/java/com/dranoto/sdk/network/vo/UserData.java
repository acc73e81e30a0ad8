/*
 * Request that sends a JSON object of user data with the session token. Two constructors accept
 * the data either as a JSONObject or as JSON text. The text form parses at once and throws
 * JSONException on malformed input, before any request object exists. The token check follows the
 * shared 1220 pattern, and isValidationRequired is turned off.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserData extends PSRequest<UserData> {
    @Param
    private String user_token;
    @Param
    private JSONObject data;

    public UserData(JSONObject data) {
        this.user_token = getConfig().getSessionToken();
        this.data = data;
    }

    public UserData(String data) throws JSONException {
        this.user_token = getConfig().getSessionToken();
        // Malformed text throws here, so the caller must handle JSONException before the request
        // can be built.
        this.data = new JSONObject(data);
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<UserData> listener) {
        this.user_token = getConfig().getSessionToken();
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                result = 1220;
                message = "Empty user_token, need login";
                listener.onFailure(this);
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean isValidationRequired() {
        return false;
    }

    @Override
    public String getPath() {
        return USER_DATA;
    }
}
