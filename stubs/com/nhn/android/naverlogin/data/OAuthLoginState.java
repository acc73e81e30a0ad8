// Stand-in for the Naver login SDK's login states (plain stand-in, not the real library).
package com.nhn.android.naverlogin.data;

/**
 * Has no NEED_REFRESH_TOKEN, unlike the SDK.
 */
public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK
}
