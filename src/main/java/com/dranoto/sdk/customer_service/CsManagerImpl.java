/*
 * Opens the customer-service web pages and the menu fragment. The page URLs are built once from
 * the game information's pgmp base URL when the class initializes. openPage checks that game
 * information, its pgmp data and, for pages that need it, the user id are present. It then passes
 * the pgmp data Base64-encoded in the URL to CsWebActivity. startCustomerServiceActivity shows
 * CustomerServiceFragment for a logged-in user and keeps a weak reference to the host activity for
 * the fragment's later use.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.util.GameFlags;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkGlobals;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.SDKLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class CsManagerImpl extends CsManager {

    private static final String baseUrl;
    private static final String webBaseUrl;

    static final String noticeUrl;
    static final String qnaUrl;
    static final String guideUrl;
    static final String ruleUrl;

    /**
     * Set only by startCustomerServiceActivity. The reference is weak so the stored activity can
     * still be collected after it is destroyed, and volatile so a write is seen by other threads.
     */
    private volatile WeakReference<Activity> activityRef;

    static {
        // Runs once, on first use of the class. The URLs never change afterwards, so without game
        // information by then the pgmp URL stays empty.
        GetGameInformation.Data gameInfo = SdkGlobals.getSdkState().getGameInfo();
        String pgmpUrl = gameInfo != null ? gameInfo.getPgmpBaseurl() : null;

        // A null or empty URL is kept as it is so openPage can report it. Otherwise a trailing
        // slash is ensured: "abc" becomes "abc/", while "abc/" is kept unchanged.
        baseUrl = TextUtils.isEmpty(pgmpUrl) || pgmpUrl.endsWith("/") ? pgmpUrl : pgmpUrl + "/";

        webBaseUrl = CsManagerImpl.baseUrl + "pgp/pgmp_new/webview/";

        noticeUrl = webBaseUrl + "bbs/notice/list.jsp";
        qnaUrl = webBaseUrl + "mypage/myqna/list.jsp";
        guideUrl = webBaseUrl + "bbs/guide/list.jsp";
        ruleUrl = webBaseUrl + "bbs/operation_rule.jsp";
    }

    CsManagerImpl() {
    }

    @Override
    void openPage(Activity context, String url, boolean isNeedData) {
        String error = null;

        if (TextUtils.isEmpty(baseUrl)) {
            error = "Empty pgmp url";
        }

        // When both checks fail, this message replaces the first one; either way a single error
        // dialog is shown below.
        if (SdkGlobals.getSdkState().getGameInfo() == null || SdkGlobals.getSdkState().getGameInfo().getPgmp() == null || (isNeedData && SdkGlobals.getSdkState().getUserId() == null)) {
            Logger.logErrorDev("CsManager", "## pgmp null");

            error = "GameInformation or pgmp or accountId is null";
        }

        if (error != null) {
            Logger.logError("CsManager", "Show cs page: " + error);
            DialogHelper.showNetworkErrorMessage(context);
            return;
        }

        String appData = null;

        // Pages that need the user get the pgmp JSON with psky_accountid added, so {"k":1} with
        // user u1 becomes an object holding both k and psky_accountid. A parse failure leaves
        // appData null, which the empty check below rejects.
        if (isNeedData) {
            try {
                appData = new JSONObject(SdkGlobals.getSdkState().getGameInfo().getPgmp())
                        .put("psky_accountid", SdkGlobals.getSdkState().getUserId())
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            appData = SdkGlobals.getSdkState().getGameInfo().getPgmp();
        }

        if (TextUtils.isEmpty(appData)) {
            Logger.logError("CsManager", "Show cs page: app data error");
            DialogHelper.showNetworkErrorMessage(context);
            return;
        }

        // The page receives the app data Base64-encoded on one line and URL-escaped in the appdata
        // query parameter.
        String urlWithData = url + "?appdata=" + Uri.encode(Base64.encodeToString(appData.getBytes(), Base64.NO_WRAP));

        Logger.logDebugDev("CsManager", urlWithData);
        context.startActivity(CsWebActivity.createIntent(context, urlWithData));
    }

    Activity getHostActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    @Override
    public void showCustomerServicePage(Activity context, String pageAction) {
        // A null activity, an empty action or an unknown action opens nothing. Actions match
        // case-insensitively, and only qna sends the user id.
        if (context == null || TextUtils.isEmpty(pageAction)) {
            return;
        }

        if ("notice".equalsIgnoreCase(pageAction)) {
            openPage(context, noticeUrl, false);
        } else if ("guide".equalsIgnoreCase(pageAction)) {
            openPage(context, guideUrl, false);
        } else if ("rule".equalsIgnoreCase(pageAction)) {
            openPage(context, ruleUrl, false);
        } else if ("qna".equalsIgnoreCase(pageAction)) {
            openPage(context, qnaUrl, true);
        }
    }

    @Override
    public void startCustomerServiceActivity(Activity activity) {
        boolean ignore = SdkGlobals.getSdkState().getGameInfo() == null || !LoginManager.getInstance().isLogin();

        // The SDKLog event is sent only when game flag 32 is set, and it records whether the call
        // was ignored.
        if (GameFlags.hasFlag(32)) {
            new SDKLog.Builder(32, "showCustomerServiceCenter")
                    .put("ignore", ignore)
                    .build()
                    .send(null);
        }

        if (ignore) {
            Logger.logDebug("CsManager", "GameInformation is null or not logged");
            return;
        }
        // Stored before the menu is shown so its cafe button can later reach this activity through
        // getHostActivity.
        activityRef = new WeakReference<>(activity);
        FragmentHelper.getOrCreateFragment(activity, CustomerServiceFragment.class).show(activity);
    }
}
