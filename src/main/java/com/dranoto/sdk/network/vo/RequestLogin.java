/*
 * Login request that sends platform, platformID and email along with a nested DeviceObject holding
 * the device details and push settings, and exposes the reply through Data. It sends no session
 * token and does not override isRequestBlocked. Data instead declares a user_token field of its
 * own. DeviceObject is package-private and is also built by RequestRecover. Its values are
 * captured once, by field initializers, when it is constructed.
 */
package com.dranoto.sdk.network.vo;

import android.os.Build;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.SdkGlobals;

public final class RequestLogin extends PSRequest<RequestLogin> {
    @Param
    private String platform;
    @Param
    private String platformID;
    @Param
    private String email;
    @Param
    private DeviceObject device;
    
    private Data data;

    public RequestLogin(String platform, String platformID, String email) {
        this.platform = platform;
        this.platformID = platformID;
        this.email = email;
        device = new DeviceObject();
        // DeviceObject overrides isInvalid to return false, so with that override device is kept
        // and this branch does not null it.
        if (device.isInvalid()) {
            device = null;
        }
    }

    @Override
    protected boolean isValidationRequired() {
        return false;
    }

    @Override
    public String getPath() {
        return REQUEST_LOGIN;
    }

    public Data getData() {
        return data;
    }

    public final static class Data extends InvalidValueCheckClass {
        private String account_id;
        private String reason;
        /**
         * Primitive reply flag, so it reads as false when never set.
         */
        private boolean returnable;
        private String state;
        private String user_token;

        public String getAccountId() {
            return account_id;
        }

        public String getReason() {
            return reason;
        }

        public String getState() {
            return state;
        }

        public String getUserToken() {
            return user_token;
        }

        public boolean isReturnable() {
            return returnable;
        }
    }

    /**
     * Field initializers read Build and SdkGlobals, so each instance snapshots the SDK level,
     * manufacturer, model, device token and both push preferences at the moment it is created.
     * Later changes to those preferences do not reach an instance that already exists.
     */
    final static class DeviceObject extends InvalidValueCheckClass {
        @Param
        private String os = "android";
        @Param
        private String sdk = String.valueOf(Build.VERSION.SDK_INT);
        @Param
        private String manufacturer = Build.MANUFACTURER;
        @Param
        private String model = Build.MODEL;
        @Param
        private String push_os = "android";
        @Param
        private String push_id = SdkGlobals.getSdkState().getDeviceToken();
        @Param
        private boolean push_allow_daytime = SdkGlobals.getPreferences().isPushReceive();
        @Param
        private boolean push_allow_nighttime = SdkGlobals.getPreferences().isPushReceiveNight();

        @Override
        public boolean isInvalid() {
            return false;
        }
    }
}
