// Stand-in for the Naver login SDK's result handler (plain stand-in, not the real library): run on the
// looper it was made on with the login's outcome.
package com.nhn.android.naverlogin;

import android.os.Handler;

public abstract class OAuthLoginHandler extends Handler {

    public abstract void run(boolean success);
}
