/*
 * Holds network timeouts, log switches and endpoint paths, and builds the base URL from a host
 * chosen by release mode followed by a path that contains the app's package name. Request extends
 * the nested URL class, so request subclasses can use the path constants directly. getBaseUrl is
 * evaluated on each call, so a later setReleaseMode changes the URLs built afterwards.
 */
package com.dranoto.sdk.network;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.util.Preferences;

public class Constants {

    static final int sReTryCount = 0;
    static final int TIME_OUT = 20 * 1000;
    static final int READ_TIME_OUT = 20 * 1000;
    static final boolean API_SUCCESS_LOG = true;
    static final boolean API_REQUEST_PROPERTY_LOG = true;

    /**
     * Read once from Preferences when the class loads; after that only setReleaseMode can change
     * it.
     */
    private static boolean sReleaseMode = Preferences.isReleaseMode();

    protected static class URL {

        private static final String RELEASE_HOST = "https://release-api.example";
        private static final String TEST_HOST = "https://staging-api.example";

        /**
         * Computed once when URL first loads, so the application object must already exist then. A
         * package of com.example.app gives "/api/11/com.example.app".
         */
        private static final String BASE_PATH = "/api/11/" + PangApplication.getApplication().getPackageName();

        protected static String getBaseUrl() {
            // The system property dranoto.api.host, when set, replaces the host in both modes.
            return System.getProperty("dranoto.api.host", sReleaseMode ? RELEASE_HOST : TEST_HOST) + BASE_PATH;
        }

        /**
         * Paths built from TRACKING_BASE read "/Tracking/...", for example "/Tracking/ADID".
         */
        private static final String TRACKING_BASE = "/Tracking/";

        protected static final String REQUEST_LOGIN = "/Login";
        protected static final String WITHDRAW = "/withdraw";
        protected static final String REQUEST_RECOVER = "/Recover";
        protected static final String USER_DATA = TRACKING_BASE + "UserData"; // 여기부터 Tracking 관련
        protected static final String ADID = TRACKING_BASE + "ADID";
        protected static final String IN_THE_CHANNEL = TRACKING_BASE + "InTheChannel";
        protected static final String LEAVE_CHANNEL = TRACKING_BASE + "LeaveChannel";
        protected static final String UPDATE_PUSH_FLAG = "/UpdatePushFlag";
        protected static final String PUSH_CLICKED = TRACKING_BASE + "PushClicked";
        protected static final String SDK_LOG = "/SDKLog";

        protected static final String BILLING_PAYLOAD = "/BillingPayload"; // purchase 과정에서 payload require

        protected static final String ONE_EX_BILLING = "/IamPort/Billing";
        protected static final String ONE_EX_CONSUME = "/IamPort/Consume";
        protected static final String ONE_EX_QUERY_CONSUME = "/IamPort/QueryConsume";
    }

    /**
     * Gives the selected host, then BASE_PATH, then ONE_EX_BILLING.
     */
    public static String getBillingUrl() {
        return URL.getBaseUrl() + URL.ONE_EX_BILLING;
    }

    public static boolean isReleaseMode() {
        return sReleaseMode;
    }

    /**
     * One-way switch: nothing shown sets the mode back to test.
     */
    public static void setReleaseMode() {
        Constants.sReleaseMode = true;
    }

}
