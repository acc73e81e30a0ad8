/*
 * Request that carries only the session token and declares no reply fields of its own. The token
 * is taken at construction and taken again in isRequestBlocked. When it is empty the request is
 * blocked, and a listener, if present, gets result 1220. isValidationRequired is turned off.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public final class LeaveChannel extends PSRequest<LeaveChannel> {
    @Param
    private String user_token;

    public LeaveChannel() {
        this.user_token = getConfig().getSessionToken();
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<LeaveChannel> listener) {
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
        return LEAVE_CHANNEL;
    }
}
