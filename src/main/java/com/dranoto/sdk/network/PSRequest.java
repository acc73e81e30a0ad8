/*
 * Base class for SDK API requests whose JSON reply carries a result code and a message. The URL is
 * the base URL plus the subclass's path, with a language query added by default. send passes the
 * isRequestBlocked hook, logs the shared headers with the API key masked, and hands the request to
 * API.execute. After mapping, onResponseReceived decides success from the result code and can turn
 * an HTTP success into a failure so the listener gets onFailure.
 */
package com.dranoto.sdk.network;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkGlobals;

import java.lang.reflect.ParameterizedType;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class PSRequest<T extends Request> extends Request {

    public static abstract class InvalidValueCheckClass extends SdkGlobals {
        public boolean isInvalid() {
            return false;
        }
    }

    private static final String TAG = "PSRequest";

    private static final int SUCCESS_CODE = 1; // 성공 코드가 올 변수

    protected boolean success; // 성공 여부 체크
    protected String message;
    /**
     * Starts at -1, so a reply without a result member counts as unsuccessful.
     */
    protected int result = -1;

    /**
     * Built once when the class loads, so the API key must already be in the SDK state before the
     * first PSRequest subclass is used.
     */
    private static volatile Map<String, String> sRequestPropertyMap = new HashMap<String, String>();

    static {
        sRequestPropertyMap.put("Content-Type", "application/json; charset=utf-8");
        sRequestPropertyMap.put("X-API-KEY", API.getApiKey());
        sRequestPropertyMap.put("SDK-BUILD-VERSION", "0.4.53");

    }

    protected PSRequest() {
        super();
        // setRequestProperties copies the shared map, so changing one request's headers does not
        // affect others.
        this.setRequestProperties(sRequestPropertyMap);
    }

    // 리턴값이 true이면 무효한 값이 있다.
    public static boolean hasNull(Object... objects) {
        // Stops at the first null and logs its position; hasNull("a", null) logs index=1 and
        // returns true.
        for (int i = 0; i < objects.length; ++i) {
            if (objects[i] == null) {
                Logger.logDebugDev(TAG, "hasNull: index=" + i);
                return true;
            }
        }
        return false;
    }

    private static String appendLanguage(final String url) {
        return url + "?language=" + PangSdk.getInstance().getLanguage();
    }

    /**
     * The path of URL. This path will be appended to {@link com.dranoto.sdk.network.Constants.URL#getBaseUrl()}.
     * <p/>
     *
     * @return URL path
     */
    protected abstract String getPath();

    @Override
    public final String getUrl() {
        // A path of "/Login" gives base URL + "/Login?language=" + the SDK language.
        final String url = Constants.URL.getBaseUrl() + getPath();
        return isLanguageAppended() ? appendLanguage(url) : url;
    }

    @Override
    protected void logMessage(String message) {
        try {
            // Decodes percent escapes so logs are readable. A malformed escape throws, is caught,
            // and that message is simply not logged.
            message = URLDecoder.decode(message, "UTF-8");
            Logger.logDebugDev(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected SdkGlobals.SdkState getConfig() {
        return API.getConfig();
    }

    protected boolean isLanguageAppended() {
        return true;
    }

    protected boolean isRequestBlocked(OnRequestListener<T> listener) {
        return false;
    }

    protected boolean isValidationRequired() {
        return false;
    }

    public void send(final OnRequestListener<T> listener) {
        if (isRequestBlocked(listener)) {
            return;
        }

        if (sRequestPropertyMap == null || sRequestPropertyMap.size() == 0) {
            Logger.logDebugDev(TAG, "# header empty! ");
        } else {
            // The log tag comes from the class's generic superclass, so this works only for a
            // subclass that directly extends PSRequest with a concrete type argument.
            Class<?> clazz = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
            String logTag = clazz.getName();
            for (String header : sRequestPropertyMap.keySet()) {
                // API 키는 로그에 남기지 않는다.
                String value = "X-API-KEY".equals(header) ? "***" : sRequestPropertyMap.get(header);
                Logger.logDebugDev(logTag, "header: " + header + "=" + value);
            }
        }
        // T is expected to be the subclass itself, which makes the listener receive the concrete
        // request type.
        API.execute((T) this, listener);
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void onResponseReceived() {
        // Without mapping there is no result code, so success just mirrors the HTTP outcome.
        if (!enableMapping) {
            success = isHTTPSuccess;
        } else {
            // Example: result 1 gives success. Result 0 with a null message clears isHTTPSuccess,
            // so the listener gets onFailure. Result 0 with a message keeps isHTTPSuccess, so
            // onSuccess is called while isSuccess() returns false.
            success = SUCCESS_CODE == result;

            // NOTE custom code 에 따른 오류 검출을 임의로 수정할 필요가 있는 경우에는 아래 로직을 수정
            if ((success && isValidationRequired())
                    || (SUCCESS_CODE != result && hasNull(message))) {
                // 정해진 값에 null 값이 있는 경우 검출
                setHTTPSuccess(false);
                success = false;
                Logger.logDebugDev(TAG, getUrl() + "\n"
                        + "ㄴ ### INVALID VALUE ### " + result + " / " + message + "\n"
                        + resultString);
                return;
            }
        }
        Logger.logDebugDev(TAG,
                getUrl() + "\n" + "ㄴ" + result + " / " + "\n" + resultString);
    }

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

}
