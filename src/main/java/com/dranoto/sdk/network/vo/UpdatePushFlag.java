/*
 * Request that sends the session token with daytime and nighttime push permission flags. The token
 * is captured at construction and re-read in isRequestBlocked. An empty token blocks the request,
 * and a listener, if given, receives onFailure with result 1220 and a login message. The class
 * keeps the inherited isValidationRequired.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public final class UpdatePushFlag extends PSRequest<UpdatePushFlag> {
    @Param
    private String user_token;
    @Param
    private boolean allow_daytime;
    @Param
    private boolean allow_nighttime;

    public UpdatePushFlag(boolean allow_daytime, boolean allow_nighttime) {
        this.user_token = getConfig().getSessionToken();
        this.allow_daytime = allow_daytime;
        this.allow_nighttime = allow_nighttime;
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<UpdatePushFlag> listener) {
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
    protected String getPath() {
        return UPDATE_PUSH_FLAG;
    }
}
