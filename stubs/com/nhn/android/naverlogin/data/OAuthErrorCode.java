// Stand-in for the Naver login SDK's error codes (plain stand-in, not the real library).
package com.nhn.android.naverlogin.data;

/**
 * Only three of the SDK's codes exist here.
 */
public enum OAuthErrorCode {
    NONE("none"),
    CLIENT_USER_CANCEL("user_cancel"),
    SERVER_ERROR("server_error");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
