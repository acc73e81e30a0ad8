/*
 * Request that sends a user token given by the caller together with a fresh
 * RequestLogin.DeviceObject, and exposes account_id, reason, state and user_token through Data.
 * Unlike the other token-bound requests, it never reads getConfig(): the constructor argument is
 * both the token that is checked and the one that is sent. An empty or null token blocks the
 * request, and result 1220 is reported through onFailure when a listener is given.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public final class RequestRecover extends PSRequest<RequestRecover> {
    @Param
    private String user_token;
    @Param
    private RequestLogin.DeviceObject device;

    private Data data;

    public RequestRecover(String user_token) {
        this.user_token = user_token;
        device = new RequestLogin.DeviceObject();
        // DeviceObject.isInvalid returns false, so device stays set.
        if (device.isInvalid()) {
            device = null;
        }
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<RequestRecover> listener) {
        // No refresh from getConfig() here; the token fixed by the constructor is the only one
        // checked.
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
        return REQUEST_RECOVER;
    }

    public Data getData() {
        return data;
    }

    public final static class Data extends InvalidValueCheckClass {
        private String account_id;
        private String reason;
        private String state;
        private String user_token;

        public String getAccountId() {
            return account_id;
        }

        public String getReason() {
            return reason;
        }

        public String getState() {
            return state;
        }

        public String getUserToken() {
            return user_token;
        }
    }
}
