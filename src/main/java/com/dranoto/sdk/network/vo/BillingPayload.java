/*
 * Request that sends a market, a productID and a JSON payload together with the session token, and
 * exposes billing_token through Data. The token is copied from getConfig() in the constructor and
 * copied again in isRequestBlocked. When the token is empty the request is blocked, and a
 * listener, if there is one, gets onFailure with result 1220. isValidationRequired is turned off.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONObject;

public final class BillingPayload extends PSRequest<BillingPayload> {
    @Param
    private String user_token;
    @Param
    private String market;
    @Param
    private String productID;
    @Param
    private JSONObject payload;

    private Data data;

    public BillingPayload(String market, String productID, JSONObject payload) {
        this.user_token = getConfig().getSessionToken();
        this.market = market;
        this.productID = productID;
        this.payload = payload;
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<BillingPayload> listener) {
        // Re-read here so that a token set after construction is the one checked and sent.
        this.user_token = getConfig().getSessionToken();
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                result = 1220;
                message = "Empty user_token, need login";
                listener.onFailure(this);
            }
            // True is returned with or without a listener; only the listener path sets result and
            // message.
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
        return BILLING_PAYLOAD;
    }

    public Data getData() {
        return data;
    }

    public final static class Data extends InvalidValueCheckClass {
        private String billing_token;

        public String getBillingToken() {
            return billing_token;
        }
    }
}
