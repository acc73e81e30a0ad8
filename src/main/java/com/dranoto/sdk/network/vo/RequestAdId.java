/*
 * Request that sends a platform string and an adid together with the session token; GOOGLE is the
 * one platform value the class defines. The token is read at construction and refreshed in
 * isRequestBlocked, which rejects an empty token and, when a listener is given, reports result
 * 1220 through onFailure.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public final class RequestAdId extends PSRequest<RequestAdId> {
    /**
     * Public constant that callers can pass as the platform argument.
     */
    public final static String GOOGLE = "google";

    @Param
    private String user_token;

    @Param
    private String platform;

    @Param
    private String adid;

    public RequestAdId(String platform, String adid) {
        this.user_token = getConfig().getSessionToken();
        this.platform = platform;
        this.adid = adid;
    }

    @Override
    protected boolean isRequestBlocked(Request.OnRequestListener<RequestAdId> listener) {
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
        return ADID;
    }
}
