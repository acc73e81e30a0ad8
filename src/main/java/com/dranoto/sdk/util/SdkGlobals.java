/*
 * Holds process-wide SDK state in a lazily created SdkState singleton. It gives package code
 * access to that state, to the Preferences singleton, and to encryption with the server's public
 * key. SdkState keeps session values in volatile fields, and clearSession drops the session token,
 * game info, user id and timestamp but keeps the API key and device token. encryptWithServerKey
 * depends on game info having been set, because the public key comes from it.
 */
package com.dranoto.sdk.util;

import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.RequestAdId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class SdkGlobals {

    public static final class SdkState {
        private volatile GetGameInformation.Data gameInfo;
        private volatile String apiKey;
        private volatile String userId;
        private volatile String sessionToken;
        private volatile String deviceToken;
        private volatile String timestamp;

        private SdkState() {
        }

        /**
         * Clearing the timestamp makes the next getTimestamp call create a new one.
         */
        public void clearSession() {
            sessionToken = null;
            gameInfo = null;
            userId = null;
            timestamp = null;
        }

        public String getApiKey() {
            // The key is cached only when the resource lookup succeeds. After a failure the error
            // is logged, null is returned, and the next call tries again.
            if (apiKey == null) {
                String message = "missing API key in xml.";
                try {
                    apiKey = PangApplication.getApplication().getString(R.string.dranoto_api_key);
                    return apiKey;
                } catch (NullPointerException e) {
                    // A null application changes the logged message; any other failure keeps the
                    // "missing API key" text.
                    message = "PangApplication is null";
                } catch (Exception ignored) {
                }
                Logger.logError("PangSDK", message);
            }
            return apiKey;
        }

        public void setSessionToken(String token) {
            sessionToken = token;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public void setGameInfo(GetGameInformation.Data data) {
            gameInfo = data;
        }

        public GetGameInformation.Data getGameInfo() {
            return gameInfo;
        }

        public void setUserId(String id) {
            userId = id;
        }

        public String getUserId() {
            return userId;
        }

        public String getTimestamp() {
            // Made once and reused until clearSession. getTimeInMillis counts milliseconds since
            // the epoch, so the time zone passed does not change the digits.
            if (timestamp == null) {
                // 클라이언트에서 ms로 timestamp를 생성합니다.
                timestamp = String.valueOf(GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).getTimeInMillis());
            }
            return timestamp;
        }

        public void setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
        }

        public String getDeviceToken() {
            return deviceToken;
        }

        public String getDeviceUuid() {
            // ANDROID_ID is read again on each call rather than cached.
            return Settings.Secure.getString(PangApplication.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public void requestGoogleAdId() {
            // The work runs on AsyncTask's shared pool because getAdvertisingIdInfo blocks and
            // cannot be called from the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override public void run() {
                    AdvertisingIdClient.Info info = null;
                    try {
                        info = AdvertisingIdClient.getAdvertisingIdInfo(PangApplication.getApplication());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    }
                    // Any of the three caught failures leaves info null and ends the task without
                    // a request.
                    if (info != null) {
                        String adId = info.getId();
                        // Only a non-null id that differs from the stored one is sent. The stored
                        // value changes only after the server reports success, so a failed send is
                        // retried on the next call.
                        if (adId != null && !adId.equals(getPreferences().getGoogleAdId())) {
                            // 값이 바뀌었으므로 서버에 전달합니다.
                            final RequestAdId request = new RequestAdId("google", adId);
                            request.send(new Request.OnRequestListener<RequestAdId>() {
                                @Override
                                public void onSuccess(RequestAdId response) {
                                    // 성공하면 플래그를 통해 Preference에 저장합니다.
                                    if (response.isSuccess()) {
                                        getPreferences().setGoogleAdId(adId);
                                        Logger.logDebugDev("googleAdId", adId);
                                    }
                                }

                                // A failed response leaves the stored id untouched.
                                @Override
                                public void onFailure(RequestAdId response) {
                                }
                            });
                        } // google_ad_id 변경 여부 체크
                    } // info != null
                }
            });
        }

        /**
         * Initialized by the JVM on first access from getSdkState, so exactly one SdkState exists
         * per process.
         */
        private static class StateHolder {
            private static final SdkState instance = new SdkState();
        }
    }

    protected static SdkState getSdkState() {
        return SdkState.StateHolder.instance;
    }

    protected static Preferences getPreferences() {
        return Preferences.getInstance();
    }

    protected static CryptoUtil.EncryptedPayload encryptWithServerKey(String cleartext) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // getGameInfo() must be non-null here, otherwise the call throws NullPointerException
        // before any encryption starts.
        return CryptoUtil.encrypt(cleartext, getSdkState().getGameInfo().getSdkPublickey());
    }
}
