/*
 * Request that sends a JSON array of receipts with the session token, and exposes success_count,
 * which stays 0 unless set. Like the other token-bound requests, isRequestBlocked refreshes the
 * token and refuses an empty one, reporting result 1220 when a listener is present. Unlike several
 * sibling classes, it keeps the inherited isValidationRequired instead of overriding it.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONArray;

public final class OneExConsume extends PSRequest<OneExConsume> {
    @Param
    private String user_token;
    @Param
    private JSONArray receipt;

    private int success_count;

    public OneExConsume(JSONArray receipt) {
        this.user_token = getConfig().getSessionToken();
        this.receipt = receipt;
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<OneExConsume> listener) {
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
        return ONE_EX_CONSUME;
    }

    public int getSuccessCount() {
        return success_count;
    }
}
