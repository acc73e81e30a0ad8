/*
 * The game's single entry point to the SDK. Most methods forward to managers such as
 * TrackingManager, CsManager and FragmentHelper. init chains the steps of startup: it requests the
 * game information, stores it in the shared SDK state, starts the push token request, then shows
 * the notices and, when they close, the terms until the user has agreed. Preferences and SDK state
 * come from SdkGlobals, which this class extends, so every method here shares the same stored
 * values.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.WebDialog;
import com.dranoto.sdk.fcm.FcmTokenRequestHelper;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.UpdatePushFlag;
import com.dranoto.sdk.notice.NoticeController;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.sdk.tracking.TrackingManager;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkGlobals;
import com.dranoto.sdk.view.FragmentContainerView;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * The SDK's facade: the game starts the SDK here and reaches its parts through it.
 */
public final class PangSdk extends SdkGlobals {
    private static final String TAG = "PangSdk";
    private static final String NAVER_CAFE_URL = "https://m.cafe.naver.com/ca-fe/web/cafes/";

    /**
     * One helper for the single instance, so every init reuses it.
     */
    private final FcmTokenRequestHelper fcmTokenRequestHelper = new FcmTokenRequestHelper();
    /**
     * Kept so that hideNaverCafe can dismiss the dialog; each showNaverCafe replaces the
     * reference.
     */
    private WebDialog naverCafeDialog;

    private PangSdk() {
    }

    public static PangSdk getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Switches the SDK to the release server for good.
     */
    public static void setReleaseMode() {
        // The preference keeps the choice for later runs, while Constants switches the current
        // process at once.
        getPreferences().enableReleaseMode();
        Constants.setReleaseMode();
    }

    /**
     * Starts the SDK: loads the game information, asks for the push token, shows the notices and,
     * until the user has agreed, the terms. The listener hears the end of it.
     */
    public void init(final Activity activity, final PangSdkInitializeListener listener) {
        // Runs before the request, so the container is already in place by the time notices or
        // terms are shown.
        FragmentContainerView.getOrCreate(activity);
        new GetGameInformation().send(new Request.OnRequestListener<GetGameInformation>() {
            @Override
            public void onSuccess(GetGameInformation response) {
                // A response that arrives but reports failure goes through onFailure, so both
                // kinds of failure show the same dialog and reach listener.onError.
                if (!response.isSuccess()) {
                    onFailure(response);
                    return;
                }
                final GetGameInformation.Data data = response.getData();
                // Stored before anything else, so later calls such as showNaverCafe can read the
                // game information.
                getSdkState().setGameInfo(data);
                // The token request is not awaited; startup continues, and the token reaches the
                // state whenever it arrives.
                fcmTokenRequestHelper.requestToken(new OnFcmTokenReceiver() {
                    @Override
                    public void onReceived(String token) {
                        getSdkState().setDeviceToken(token);
                    }
                });
                // Runs once the notices close. If the user has already agreed, the game is told at
                // once. Otherwise the terms are shown, and only RESULT_OK completes startup; any
                // other code leaves the listener uncalled.
                final BaseSdkFragment.FragmentResultListener showTerms = new BaseSdkFragment.FragmentResultListener() {
                    @Override
                    public void onResult(int code, Bundle bundle) {
                        if (getPreferences().isAgreement()) {
                            listener.onCompleted();
                            return;
                        }
                        TermsFragment.show(activity, data.getTermsOfService(), data.getPrivacyPolicy(),
                                new BaseSdkFragment.FragmentResultListener() {
                                    @Override
                                    public void onResult(int code, Bundle bundle) {
                                        if (code == Activity.RESULT_OK) {
                                            listener.onCompleted();
                                        }
                                    }
                                });
                    }
                };
                final NoticeController notices = NoticeController.getInstance();
                notices.setFirstNotice(data.getGlobalNotice());
                notices.setSecondNotice(data.getGameNotice());
                // A false return means no notice was shown, so the terms step runs straight away
                // as if the notices had closed with RESULT_OK.
                if (!notices.showNotices(activity, showTerms)) {
                    showTerms.onResult(Activity.RESULT_OK, null);
                }
            }

            @Override
            public void onFailure(GetGameInformation response) {
                Logger.logError(TAG, "init fail: " + response.getResult() + " " + response.getMessage());
                // The error dialog is shown before the game's listener hears the failure.
                DialogHelper.showNetworkErrorFinish(activity);
                listener.onError(response.getResult(), response.getMessage());
            }
        });
    }

    /**
     * @param language a language code such as "ko", or language and country such as "zh_CN"
     */
    public void setLanguage(String language) {
        getPreferences().setLanguageCode(language);
    }

    /**
     * @return the language chosen by setLanguage, else the device's
     */
    public String getLanguage() {
        final String language = getPreferences().getLanguageCode();
        return TextUtils.isEmpty(language) ? Locale.getDefault().getLanguage() : language;
    }

    /**
     * With no language set, this returns the device's full default locale, country included.
     * Otherwise the code is split at the first underscore: "zh_CN" gives new Locale("zh", "CN")
     * and "ko" gives new Locale("ko").
     */
    public Locale getLocale() {
        if (TextUtils.isEmpty(getPreferences().getLanguageCode())) {
            return Locale.getDefault();
        }
        final String[] parts = getLanguage().split("_", 2);
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public void updatePushFlags(boolean day, boolean night, final OnUpdatePushFlagListener listener) {
        // Both flags are saved locally before the request, so they are kept even when the server
        // update fails.
        getPreferences().setPushReceive(day);
        getPreferences().setPushReceiveNight(night);
        new UpdatePushFlag(day, night).send(new Request.OnRequestListener<UpdatePushFlag>() {
            @Override
            public void onSuccess(UpdatePushFlag response) {
                if (response.isSuccess()) {
                    listener.onSuccess();
                } else {
                    onFailure(response);
                }
            }

            @Override
            public void onFailure(UpdatePushFlag response) {
                listener.onError(response.getResult(), response.getMessage());
            }
        });
    }

    public void enterChannel(String channel) {
        TrackingManager.getInstance().enterChannel(channel);
    }

    public void leaveChannel() {
        TrackingManager.getInstance().leaveChannel();
    }

    public void notifyLevelUp(int level) {
        TrackingManager.getInstance().notifyLevelUp(level);
    }

    public void notifyChangedCharacterName(String oldName, String newName) {
        TrackingManager.getInstance().notifyCharacterName(oldName, newName);
    }

    /**
     * Sends an analytics event to Firebase, and to Facebook when its SDK is set up.
     */
    public void notifyEvent(String name, Bundle params) {
        // Facebook logging runs only when FacebookSdk.s() is true and is not wrapped, while a
        // Firebase failure is caught and only logged, so it never reaches the game.
        if (FacebookSdk.s()) {
            AppEventsLogger.newLogger(PangApplication.getApplication()).logEvent(name, params);
        }
        try {
            FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent(name, params);
        } catch (Exception e) {
            Logger.logError(TAG, "notifyEvent: firebase logEvent fail.");
        }
    }

    public void gameFinish(Activity activity) {
        AppUtils.exitApp(activity);
    }

    /**
     * Asks whether to finish the game. The listener, if any, is told the button; the positive
     * button then finishes the game (exitApp does not return, so the listener is told first).
     */
    public void showGameFinishDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
        DialogHelper.showGameFinishDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    gameFinish(activity);
                }
            }
        });
    }

    public void showCustomerServiceCenter(Activity activity) {
        CsManager.getInstance().startCustomerServiceActivity(activity);
    }

    /**
     * Shows the game's Naver cafe, when the game information names one, in the SDK's web dialog.
     */
    public void showNaverCafe(Activity activity) {
        final GetGameInformation.Data data = getSdkState().getGameInfo();
        // A missing game information, a missing naver entry or a cafe id of 0 all mean there is no
        // cafe to show.
        if (data == null || data.getNaver() == null || data.getNaver().getCafeId() == 0) {
            Logger.logDebug(TAG, "no naver cafe");
            return;
        }
        // The page address is the fixed prefix with the cafe id appended.
        naverCafeDialog = new WebDialog().loadUrl(NAVER_CAFE_URL + data.getNaver().getCafeId());
        naverCafeDialog.show(activity);
    }

    public void hideNaverCafe(Activity activity) {
        if (naverCafeDialog != null) {
            naverCafeDialog.dismiss();
            naverCafeDialog = null;
        }
    }

    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event, boolean gameFinish) {
        // Passes the key event and the game-finish flag to FragmentHelper and returns its answer.
        return FragmentHelper.dispatchBackKey(activity, event, gameFinish);
    }

    /**
     * Holds the single instance, created when getInstance first touches this class; the JVM's
     * class initialization runs it once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final PangSdk INSTANCE = new PangSdk();
    }

    /**
     * Told once, either when startup completes or with the failure's result code and message.
     */
    public interface PangSdkInitializeListener {
        void onCompleted();

        void onError(int code, String message);
    }

    public interface OnUpdatePushFlagListener {
        void onSuccess();

        void onError(int code, String message);
    }

    public interface OnFcmTokenReceiver {
        void onReceived(String token);
    }
}
