/*
 * Screen that lists the permission groups the game needs, asks the system for the missing ones and
 * keeps asking until they are granted or the user ends the game. createView reads the two argument
 * arrays, builds one row per permission group and wires the button to a system request with code
 * 1200. On the result, full success closes with RESULT_OK; any denial shows a dialog that either
 * asks again or, once a denial has become permanent, opens the app settings, and onResume
 * re-checks on return. Back press shows the game-finish dialog rather than closing.
 */
package com.dranoto.sdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.MessageDialog;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.resource.ThemeProvider;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PermissionFragment extends BaseSdkFragment {
    /**
     * Starts true and becomes false once a denied permission no longer shows a rationale. It is
     * never reset for this instance, so the dialog then always offers settings.
     */
    private boolean canRequestAgain = true;
    /**
     * Full list from the arguments, used for the rows, for later re-requests and for the re-check
     * after settings.
     */
    private String[] permissions;
    /**
     * Set just before opening the app settings and consumed once by the next onResume.
     */
    private boolean returnedFromSettings;
    private LinearLayout permissionList;

    /**
     * iconRes wins over the drawable when it is above zero, and a null label means no row is
     * shown.
     */
    private static final class PermissionItem {
        private int iconRes;
        private Drawable icon;
        private String label;
        private String description;
    }

    /**
     * Maps a permission to its group and fills row text from the config loaded with theme id 10.
     * That config may be null, and fillItem then does nothing.
     */
    private static abstract class PermissionResolver {
        private Resources resources;
        protected PermissionConfig permissionConfig;

        PermissionResolver(Resources resources) {
            this.resources = resources;
            permissionConfig = (PermissionConfig) ThemeProvider.getInstance().getTheme(resources, 10);
        }

        String getStringOrEmpty(int id) {
            // Ids of zero or below give "", which covers both the -1 "not set" value and 0.
            return id > 0 ? resources.getString(id) : "";
        }

        abstract String resolveGroup(PackageManager packageManager, String permission);

        /**
         * Fills only the parts still empty: the icon when neither a resource nor a drawable is
         * set, and the label and description while they are null. A subject or description
         * resource above zero wins over the literal text.
         */
        void fillItem(PermissionItem item, String groupName) {
            PermissionConfig.PermissionEntry entry = permissionConfig != null ? permissionConfig.getEntry(groupName) : null;
            if (entry == null) {
                return;
            }

            if (item.iconRes <= 0 && item.icon == null) {
                item.iconRes = entry.getIconRes();
            }

            if (item.label == null) {
                item.label = entry.getSubjectRes() > 0 ?
                        getStringOrEmpty(entry.getSubjectRes()) : entry.getSubjectText();
            }
            if (item.description == null) {
                item.description = entry.getDescriptionRes() > 0 ?
                        getStringOrEmpty(entry.getDescriptionRes()) : entry.getDescriptionText();
            }
        }

    }

    private static final class SystemPermissionResolver extends PermissionResolver {

        SystemPermissionResolver(Resources resources) {
            super(resources);
        }

        @Override
        public String resolveGroup(PackageManager packageManager, String permission) {
            try {
                // Asks the platform for the permission's declared group. An unknown permission
                // gives null, and the caller skips it.
                return packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA).group;
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            }
            return null;
        }

    }

    // Fixed permission-to-group table, used where the platform no longer reports groups.
    private static final class StaticPermissionResolver extends PermissionResolver {
        /**
         * Only the permissions listed here get a group; any other permission gives null and no
         * row.
         */
        private Map<String, String> groupMap = buildGroupMap();

        private Map<String, String> buildGroupMap() {
            Map<String, String> map = new HashMap<>();
            map.put(Manifest.permission.CAMERA, "android.permission-group.CAMERA");
            map.put(Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission-group.STORAGE");
            map.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission-group.STORAGE");
            map.put(Manifest.permission.READ_CONTACTS, "android.permission-group.CONTACTS");
            map.put(Manifest.permission.GET_ACCOUNTS, "android.permission-group.CONTACTS");
            map.put(Manifest.permission.ACCESS_FINE_LOCATION, "android.permission-group.LOCATION");
            map.put(Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission-group.LOCATION");
            map.put(Manifest.permission.RECORD_AUDIO, "android.permission-group.MICROPHONE");
            map.put(Manifest.permission.READ_PHONE_STATE, "android.permission-group.PHONE");
            map.put(Manifest.permission.BODY_SENSORS, "android.permission-group.SENSORS");
            return map;
        }

        StaticPermissionResolver(Resources resources) {
            super(resources);
        }

        @Override
        public String resolveGroup(PackageManager packageManager, String permission) {
            return groupMap.get(permission);
        }
    }

    /**
     * Above Android P the static table is used instead of the platform lookup. Config values go
     * first, platform group info fills gaps, and fillItem fills what remains.
     */
    private void addPermissionViews(PermissionConfig permissionConfig) {
        PermissionResolver resolver;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            resolver = new StaticPermissionResolver(getLocalizedContext().getResources());
        } else {
            resolver = new SystemPermissionResolver(getLocalizedContext().getResources());
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PackageManager packageManager = getActivity().getPackageManager();
        Set<String> processedGroups = new HashSet<>();
        // Each group gets at most one row. For example, READ_ and WRITE_EXTERNAL_STORAGE both map
        // to STORAGE, so only the first of them produces a row.
        for (String permission : permissions) {
            String group = resolver.resolveGroup(packageManager, permission);
            if (group != null && !processedGroups.contains(group)) {
                // The short name is the text after the last dot, so
                // "android.permission-group.CAMERA" gives "CAMERA". A group ending in a dot is
                // skipped, and one with no dot is used whole.
                int groupNameStartIndex = group.lastIndexOf(".") + 1;
                if (groupNameStartIndex < group.length()) {
                    String groupName = group.substring(groupNameStartIndex);
                    PermissionConfig.PermissionEntry entry = permissionConfig != null ? permissionConfig.getEntry(groupName) : null;

                    PermissionItem item = new PermissionItem();
                    if (entry != null) {
                        item.iconRes = entry.getIconRes();
                        item.label = entry.getSubjectRes() > 0 ? resolver.getStringOrEmpty(entry.getSubjectRes()) : entry.getSubjectText();
                        item.description = entry.getDescriptionRes() > 0 ? resolver.getStringOrEmpty(entry.getDescriptionRes()) : entry.getDescriptionText();
                    }

                    try {
                        PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(group, PackageManager.GET_META_DATA);
                        // The platform icon is loaded only when the config supplied no icon
                        // resource.
                        if (item.iconRes <= 0) {
                            item.icon = permissionGroupInfo.loadIcon(packageManager);
                        }

                        if (item.label == null) {
                            // A group with descriptionRes 0 gives "", which is not null, so its
                            // row still shows with an empty label.
                            item.label = resolver.getStringOrEmpty(permissionGroupInfo.descriptionRes);
                        }
                    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    }
                    // Fills remaining gaps from the resolver's own config, which may differ from
                    // the one passed to this method.
                    resolver.fillItem(item, groupName);

                    // A group is marked processed only when a row is added, so a later permission
                    // in the same group can still produce one.
                    if (item.label != null) {
                        View itemView = getInflater().inflate(R.layout.list_item_permission, permissionList, false);
                        ImageView imageView = itemView.findViewById(R.id.icon);
                        if (item.iconRes > 0) {
                            imageView.setImageResource(item.iconRes);
                        } else if (item.icon != null) {
                            imageView.setImageDrawable(item.icon);
                        }

                        TextView tv = itemView.findViewById(R.id.name);
                        // The label is rendered as HTML with the required_permission text appended
                        // in small red bold.
                        tv.setText(Html.fromHtml(item.label + " <font color=\"red\"><small><b>" + resolver.getStringOrEmpty(R.string.required_permission) + "<b></small></font>"));

                        TextView descTv = itemView.findViewById(R.id.desc);
                        if (item.description != null) {
                            descTv.setText(item.description);
                            Log.d("PermissionFragment", "initPermissionView: " + item.description);
                        }

                        permissionList.addView(itemView, layoutParams);
                        processedGroups.add(group);
                    }
                }
            }
        }

    }

    /**
     * The message and positive button depend on canRequestAgain. The dialog cannot be cancelled,
     * so the user must either retry or end the game.
     */
    private void showPermissionDialog() {
        MessageDialog messageDialog = DialogHelper.createDialog();
        if (canRequestAgain) {
            messageDialog.setMessage(R.string.dialog_need_permission).setPositiveButton(R.string.request_permission);
        } else {
            messageDialog.setMessage(R.string.dialog_need_permission_setting).setPositiveButton(R.string.go_settings);
        }
        messageDialog.setCancelable(false)
                .setNegativeButton(R.string.finish_game)
                .setButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                PangSdk.getInstance().gameFinish(getActivity());
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                if (canRequestAgain) {
                                    // Recomputes the missing set from the full list, because some
                                    // permissions may have been granted in the last round. If none
                                    // are missing, no request is made.
                                    String[] requestPermissions = PermissionManager.getInstance().getMissingPermissions(getActivity(), permissions);
                                    if (requestPermissions != null) {
                                        requestPermissions(requestPermissions, 1200);
                                    }
                                } else {
                                    // Permission was permanently denied; send the user to the app settings.
                                    AppUtils.openAppSettings(getActivity());
                                    // Tells onResume to re-check the permissions when the user
                                    // returns from settings.
                                    returnedFromSettings = true;
                                }
                                break;
                        }
                    }
                });
        messageDialog.show(getActivity());
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_permission, container, false);

        // Without arguments, or without either array, the fragment closes with RESULT_CANCELED and
        // returns no view.
        if (getArguments() == null) {
            close(Activity.RESULT_CANCELED);
            return null;
        }

        permissions = getArguments().getStringArray("extra_all_permissions");
        final String[] requestPermissions = getArguments().getStringArray("extra_request_permissions");

        if (permissions == null || requestPermissions == null) {
            close(Activity.RESULT_CANCELED);
            return null;
        }

        // The background is taken from the config with theme id 11 and applied only for a resource
        // id above zero.
        PermissionConfig permissionConfig = (PermissionConfig) ThemeProvider.getInstance().getTheme(getLocalizedContext().getResources(), 11);
        if (permissionConfig != null && permissionConfig.backgroundRes > 0) {
            view.setBackgroundResource(permissionConfig.backgroundRes);
        }

        permissionList = view.findViewById(R.id.permissionList);
        // permissionList must be set before this call, which adds the rows to it.
        addPermissionViews(permissionConfig);

        view.findViewById(R.id.buttonPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the subset that was missing when the view was created, captured by this
                // listener.
                requestPermissions(requestPermissions, 1200);
            }
        });

        return view;
    }

    @Override
    public boolean handleBackPressed() {
        // Always consumes the back press; the fragment itself stays open.
        PangSdk.getInstance().showGameFinishDialog(getActivity(), null);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionResults) {
        // Any non-granted result counts as failure. A denial whose rationale is no longer shown
        // means the system will not prompt again, so for example CAMERA denied with "don't ask
        // again" switches the dialog to the settings path.
        if (1200 == requestCode) {
            boolean requestFailed = false;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (permissionResults[i] != PackageManager.PERMISSION_GRANTED) {
                    requestFailed = true;
                    Logger.logDebug("PermissionFragment", "onRequestPermissionsDenied: " + permission);
                    if (canRequestAgain && !shouldShowRequestPermissionRationale(permission)) {
                        Logger.logDebugDev("PermissionFragment", "onRequestPermissionsResult: isShouldShowRequestPermissionRationale " + permission);
                        canRequestAgain = false;
                    }
                }
            }
            Logger.logDebugDev("PermissionFragment", "onRequestPermissionsResult: " + requestFailed);
            if (requestFailed) {
                showPermissionDialog();
            } else {
                // Full success reports RESULT_OK and dismisses the fragment.
                close(Activity.RESULT_OK);
                dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-check the permissions after coming back from the app settings screen.
        if (returnedFromSettings) {
            if (PermissionManager.getInstance().hasPermissions(getActivity(), permissions)) {
                close(Activity.RESULT_OK);
            } else {
                // Posted to the view with a 50 ms delay rather than shown directly inside
                // onResume.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPermissionDialog();
                    }
                }, 50);
            }
            // Cleared so that later resumes without a trip to settings do not re-check.
            returnedFromSettings = false;
        }
    }
}
