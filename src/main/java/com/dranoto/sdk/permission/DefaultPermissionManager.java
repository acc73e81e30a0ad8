/*
 * Checks runtime permissions and, when any are missing, shows PermissionFragment to explain and
 * request them; otherwise it reports RESULT_OK at once. Below Android M, permissions are granted
 * at install time, so both checks treat everything as granted there. getMissingPermissions returns
 * null instead of an empty array when nothing is missing, and requestPermissions uses that null as
 * its "all granted" signal.
 */
package com.dranoto.sdk.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.fragment.FragmentHelper;

import java.util.ArrayList;

class DefaultPermissionManager extends PermissionManager {
    DefaultPermissionManager() {
    }

    @Override
    public void requestPermissions(final Activity activity, final BaseSdkFragment.FragmentResultListener listener, String... allPermissions) {
        // A null result means nothing needs asking, and the listener is then called synchronously
        // on the caller's thread.
        final String[] requestPermissions = getMissingPermissions(activity, allPermissions);
        if (requestPermissions == null) {
            listener.onResult(Activity.RESULT_OK, null);
            return;
        }

        // The fragment gets both lists: the full one to build its rows and to re-check later, and
        // the missing subset for the first system request. These keys must match the ones read in
        // PermissionFragment.createView.
        final Bundle args = new Bundle();
        args.putStringArray("extra_all_permissions", allPermissions);
        args.putStringArray("extra_request_permissions", requestPermissions);

        // Fragment transactions are posted to the UI thread because this method may be called from
        // another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentHelper.getOrCreateFragment(activity, PermissionFragment.class)
                        .setResultListener(listener)
                        .showWithArguments(activity, args);
            }
        });
    }

    @Override
    boolean hasPermissions(Activity activity, String... allPermissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : allPermissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    String[] getMissingPermissions(Activity activity, String... allPermissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        // Keeps input order, so {CAMERA, RECORD_AUDIO} with only CAMERA granted gives
        // {RECORD_AUDIO}. An empty input or all-granted input gives null.
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : allPermissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.size() == 0) {
            return null;
        }
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }
}
