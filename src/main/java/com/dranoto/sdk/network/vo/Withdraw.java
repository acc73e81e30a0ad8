/*
 * Request that sends the session token and an is_return flag. isRequestBlocked re-reads the token;
 * when it is empty, the request is blocked and result 1220 is reported to a listener if one is
 * present. The inherited isValidationRequired is kept.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public final class Withdraw extends PSRequest<Withdraw> {
    @Param
    private String user_token;
    @Param
    private boolean is_return;

    public Withdraw(boolean is_return) {
        this.user_token = getConfig().getSessionToken();
        this.is_return = is_return;
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<Withdraw> listener) {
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
    public String getPath() {
        return WITHDRAW;
    }
}
