/*
 * Shared access point for permission checks: getInstance returns one DefaultPermissionManager,
 * created when the holder class first loads. The base methods only throw a NullPointerException,
 * so the subclass must override them. The two checks are package-private so that
 * PermissionFragment can reuse them.
 */
package com.dranoto.sdk.permission;

import android.app.Activity;

import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.util.SdkGlobals;

public class PermissionManager extends SdkGlobals {
    public static PermissionManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final PermissionManager instance;

        static {
            instance = new DefaultPermissionManager();
        }
    }

    PermissionManager() {
    }

    public void requestPermissions(Activity activity, BaseSdkFragment.FragmentResultListener listener, String... permissions) {
        throw null;
    }

    boolean hasPermissions(Activity activity, String... permissions) {
        throw null;
    }

    String[] getMissingPermissions(Activity activity, String... permissions) {
        throw null;
    }

}
