/*
 * Request that carries the session token and a channel name, with a Data reply that exposes
 * nextsec as an int. The token is copied at construction and copied again in isRequestBlocked. An
 * empty token blocks the request and, when a listener is present, reports result 1220 through
 * onFailure. setChannel changes the channel after construction, so one instance can carry a
 * different channel later.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public final class InTheChannel extends PSRequest<InTheChannel> {
    @Param
    private String user_token;
    @Param
    private String channel;

    private Data data;

    public InTheChannel(String channel) {
        this.user_token = getConfig().getSessionToken();
        this.channel = channel;
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<InTheChannel> listener) {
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

    public void setChannel(String channel){
        this.channel = channel;
    }

    @Override
    protected boolean isValidationRequired() {
        return false;
    }

    @Override
    public String getPath() {
        return IN_THE_CHANNEL;
    }

    public Data getData() {
        return data;
    }

    public final static class Data extends InvalidValueCheckClass {
        private int nextsec;

        public int getNextSec() {
            return nextsec;
        }
    }
}
