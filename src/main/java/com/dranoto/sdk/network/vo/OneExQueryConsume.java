/*
 * Request that sends only the session token and exposes a receipt JSONArray as its reply. Unlike
 * OneExConsume, receipt carries no @Param here, and this class never assigns it, so it stays null
 * until set from outside. An empty token follows the same blocking pattern, with result 1220 when
 * a listener is present.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONArray;

public final class OneExQueryConsume extends PSRequest<OneExQueryConsume> {
    @Param
    private String user_token;

    private JSONArray receipt;

    public OneExQueryConsume() {
        this.user_token = getConfig().getSessionToken();
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<OneExQueryConsume> listener) {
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
        return ONE_EX_QUERY_CONSUME;
    }

    public JSONArray getReceipt() {
        return receipt;
    }
}
