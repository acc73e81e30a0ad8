// Stand-in for the Facebook SDK's set-up (plain stand-in, not the real library): the app id and the
// application context the other stand-ins keep their state in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile String applicationId;
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    /** isInitialized. */
    public static boolean s() {
        return applicationContext != null;
    }

    /** setApplicationId. */
    public static void a(String appId) {
        applicationId = appId;
    }

    /** sdkInitialize. */
    public static void c(Context context) {
        // Only the application context is kept, while the real sdkInitialize also loads the app id
        // and settings from the manifest.
        applicationContext = context.getApplicationContext();
    }

    static Context getApplicationContext() {
        return applicationContext;
    }
}
